-- Seed of the catalogue database that the stand-in serves at /nf_db/articles.sqlite.
CREATE TABLE articles (ct TEXT PRIMARY KEY, cd TEXT, pg TEXT, marq_nm TEXT, marq_nm_rech TEXT, nm_rech TEXT, nm TEXT, nf_photo TEXT, sect TEXT);
CREATE TABLE docs (ct TEXT PRIMARY KEY, descrip TEXT, doc_size TEXT, doctype_code TEXT, doctype_content TEXT, dt_creat TEXT, dt_modif TEXT, nf_doc TEXT);
CREATE TABLE articlesdocs (article_ct TEXT, doc_ct TEXT);

INSERT INTO articles VALUES ('A1', '10452', '112', 'Danfoss', 'DANFOSS', 'DETENDEUR THERMOSTATIQUE TES2', 'Détendeur thermostatique TES2', 'a1.png', 'A');
INSERT INTO articles VALUES ('A2', '10458', '114', 'Danfoss', 'DANFOSS', 'ELECTROVANNE EVR6', 'Électrovanne EVR6', 'a2.png', 'A');
INSERT INTO articles VALUES ('A3', '20311', '205', 'Tecumseh', 'TECUMSEH', 'COMPRESSEUR HERMETIQUE AE4440Y', 'Compresseur hermétique AE4440Y', 'a3.png', 'B');
INSERT INTO articles VALUES ('A4', '30720', '318', 'Carel', 'CAREL', 'REGULATEUR IR33 FROID', 'Régulateur IR33 froid', '', 'C');
INSERT INTO articles VALUES ('A5', '40105', '402', 'Refco', 'REFCO', 'MANIFOLD 4 VOIES', 'Manifold 4 voies', 'a5.png', 'D');
INSERT INTO articles VALUES ('A6', '50990', '511', 'Castel', 'CASTEL', 'FILTRE DESHYDRATEUR 4316', 'Filtre déshydrateur 4316', '', 'X');

INSERT INTO docs VALUES ('D1', 'Fiche technique TES2', '182 Ko', 'TEC', 'Documentation technique', '2014-03-02', '2015-01-10', 'tes2_technique.pdf');
INSERT INTO docs VALUES ('D2', 'Brochure détendeurs', '1,2 Mo', 'COM', 'Documentation commerciale', '2013-09-15', '2014-11-20', 'detendeurs_brochure.pdf');
INSERT INTO docs VALUES ('D3', 'Notice de montage TES2', '96 Ko', 'SAV', 'Notice SAV', '2014-03-02', '2014-03-02', 'tes2_montage.pdf');
INSERT INTO docs VALUES ('D4', 'Fiche technique EVR6', '150 Ko', 'TEC', 'Documentation technique', '2014-05-12', '2014-05-12', 'evr6_technique.pdf');
INSERT INTO docs VALUES ('D5', 'Déclaration de conformité AE4440Y', '64 Ko', 'LEG', 'Documentation légale', '2012-06-01', '2013-02-14', 'ae4440y_conformite.pdf');
INSERT INTO docs VALUES ('D6', 'Fiche technique AE4440Y', '310 Ko', 'TEC', 'Documentation technique', '2012-06-01', '2015-02-01', 'ae4440y_technique.pdf');
INSERT INTO docs VALUES ('D7', 'Manuel utilisateur IR33', '2,4 Mo', 'SAV', 'Notice SAV', '2013-01-20', '2014-07-07', 'ir33_manuel.pdf');
INSERT INTO docs VALUES ('D8', 'Catalogue outillage Refco', '3,1 Mo', 'COM', 'Documentation commerciale', '2014-10-01', '2014-10-01', 'refco_catalogue.pdf');

INSERT INTO articlesdocs VALUES ('A1', 'D1');
INSERT INTO articlesdocs VALUES ('A1', 'D2');
INSERT INTO articlesdocs VALUES ('A1', 'D3');
INSERT INTO articlesdocs VALUES ('A2', 'D4');
INSERT INTO articlesdocs VALUES ('A2', 'D2');
INSERT INTO articlesdocs VALUES ('A3', 'D5');
INSERT INTO articlesdocs VALUES ('A3', 'D6');
INSERT INTO articlesdocs VALUES ('A4', 'D7');
INSERT INTO articlesdocs VALUES ('A5', 'D8');
