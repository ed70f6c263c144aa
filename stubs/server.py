#!/usr/bin/env python3
"""Stand-in for the app's servers http://docs.example and http://catalog.example.

Not the real service: a small local replacement for the tests and for trying the app. It listens
on 127.0.0.1 port 80 (STUB_PORT changes it); the test JVM reaches it through the hosts file
stubs/hosts. Its data lives in stubs/data; every answer is computed from that data and from the
request. BSDs created through bsds/new are kept in memory for the life of the process.
"""
import hashlib
import json
import math
import os
import re
import sqlite3
import struct
import tempfile
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data')
API_KEY = ''  # the key LPApplication.API_KEY gives
LOCK = threading.Lock()


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return json.load(f)


CLIENTS = load('clients.json')
BSDS = load('bsds.json')
REFRIGERANTS = load('refrigerants.json')
CONVERTER = load('converter.json')
FLUIDS = load('fluids.json')


def sha1(text):
    return hashlib.sha1(text.encode('iso-8859-1')).hexdigest()


def auth_ok(body):
    """The nonce/auth pair as LPApplication computes it."""
    nonce = str(body.get('nonce', ''))
    key_nonce = API_KEY + nonce
    expected = sha1(sha1(key_nonce).upper() + key_nonce + nonce).upper()
    return nonce != '' and body.get('auth') == expected


def build_catalogue():
    path = os.path.join(tempfile.mkdtemp(prefix='stub-catalogue-'), 'articles.sqlite')
    db = sqlite3.connect(path)
    with open(os.path.join(DATA, 'catalogue.sql'), encoding='utf-8') as f:
        db.executescript(f.read())
    db.commit()
    db.close()
    return path


CATALOGUE = build_catalogue()


def catalogue_query(sql, *params):
    db = sqlite3.connect(CATALOGUE)
    try:
        return db.execute(sql, params).fetchall()
    finally:
        db.close()


def fluid_table(fluid):
    """One row a whole degree, interpolating ln(p) linearly in 1/T between the given points."""
    points = sorted((float(t), p) for t, p in fluid['bar_abs'].items())
    rows = []
    for t in range(int(points[0][0]), int(points[-1][0]) + 1):
        i = max(k for k in range(len(points) - 1) if points[k][0] <= t) if t < points[-1][0] else len(points) - 2
        (t1, p1), (t2, p2) = points[i], points[i + 1]
        x, x1, x2 = 1 / (t + 273.15), 1 / (t1 + 273.15), 1 / (t2 + 273.15)
        p_abs = math.exp(math.log(p1) + (math.log(p2) - math.log(p1)) * (x - x1) / (x2 - x1))
        gauge = p_abs - 1.01325
        rows.append({'temp\u00e9rature': t, 'pression (bar)': round(gauge, 3),
                     'pression (PSI)': round(gauge * 14.5038, 2), 'pression (hPa)': round(gauge * 1000, 1)})
    return {'nom': fluid['nom'], 'gwp': fluid['gwp'], 'odp': fluid['odp'],
            'temp\u00e9rature minimale': rows[0]['temp\u00e9rature'],
            'temp\u00e9rature maximale': rows[-1]['temp\u00e9rature'],
            'temp\u00e9rature critique': fluid['critique'], 'values': rows}


def png(width, height, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    header = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header) + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


def colour_of(name):
    digest = hashlib.md5(name.encode()).digest()
    return digest[0], digest[1], digest[2]


def pdf(title, lines):
    """A one-page PDF showing the title and the lines."""
    def esc(s):
        return s.replace('\\', '\\\\').replace('(', '\\(').replace(')', '\\)')
    text = 'BT /F1 16 Tf 50 790 Td (%s) Tj /F1 11 Tf' % esc(title)
    for line in lines:
        text += ' 0 -18 Td (%s) Tj' % esc(line)
    text += ' ET'
    stream = text.encode('latin-1', 'replace')
    objects = [b'<< /Type /Catalog /Pages 2 0 R >>',
               b'<< /Type /Pages /Kids [3 0 R] /Count 1 >>',
               b'<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>',
               b'<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>',
               b'<< /Length %d >>\nstream\n' % len(stream) + stream + b'\nendstream']
    out = b'%PDF-1.4\n'
    offsets = []
    for i, obj in enumerate(objects, 1):
        offsets.append(len(out))
        out += b'%d 0 obj\n' % i + obj + b'\nendobj\n'
    xref = len(out)
    out += b'xref\n0 %d\n0000000000 65535 f \n' % (len(objects) + 1)
    out += b''.join(b'%010d 00000 n \n' % o for o in offsets)
    out += b'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objects) + 1, xref)
    return out


def client_by_ct(ct):
    return next((c for c in CLIENTS if str(c['ct']) == str(ct)), None)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, status, body, content_type='application/json; charset=utf-8'):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlparse(self.path)
        path = url.path
        action = parse_qs(url.query).get('action', [''])[0]
        if path == '/admin/index.php' and action == 'a0053':
            return self.send(200, CONVERTER)
        if path == '/admin/index.php' and action == 'a0061':
            return self.send(200, {'fluides': [fluid_table(f) for f in FLUIDS['fluides']]})
        if path == '/nf_pub/pub.jpg':
            # served under a type for which the JVM has no image content handler, so that
            # URL.getContent() hands back the stream as Android does
            return self.send(200, png(320, 480, (20, 110, 190)), 'application/x-stub-image')
        if path == '/nf_db/articles.sqlite':
            with open(CATALOGUE, 'rb') as f:
                return self.send(200, f.read(), 'application/octet-stream')
        m = re.fullmatch(r'/nf_photo/vignette/(.+)', path)
        if m and catalogue_query('SELECT ct FROM articles WHERE nf_photo = ?', m.group(1)):
            return self.send(200, png(64, 64, colour_of(m.group(1))), 'image/png')
        m = re.fullmatch(r'/nf_doc/(.+)', path)
        if m:
            rows = catalogue_query('SELECT descrip, doctype_content, dt_modif, doc_size FROM docs WHERE nf_doc = ?', m.group(1))
            if rows:
                descrip, doctype, modif, size = rows[0]
                return self.send(200, pdf(descrip, [doctype, 'Mis a jour le ' + modif, size]), 'application/pdf')
        m = re.fullmatch(r'/nf_pdf/(\d+)\.pdf', path)
        if m:
            with LOCK:
                bsd = next((b for b in BSDS if str(b['num_bordereau']) == m.group(1)), None)
            if bsd:
                lines = ['Client %s' % bsd['client']] + ['%s  bouteille %s  %s kg' % (f.get('type'), f.get('num'), f.get('poids')) for f in bsd['fluides']]
                return self.send(200, pdf(bsd['nom'], lines), 'application/pdf')
        self.send(404, {'error': 'not found'})

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        raw = self.rfile.read(length).decode('utf-8') if length else ''
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            return self.send(400, {'result': 'bad json'})
        route = urlparse(self.path).path.replace('/api/api.php/', '', 1)
        if route == 'bsds/refrigerants':
            return self.send(200, REFRIGERANTS)
        if route not in ('data/sync', 'data/syncDB', 'user/infos', 'stats/track', 'bsds/new', 'bsds/all'):
            return self.send(404, {'result': 'unknown route'})
        if not auth_ok(body):
            return self.send(403, {'result': 'auth refused'})
        if route == 'data/sync':
            date = os.path.getmtime(os.path.join(DATA, 'clients.json'))
            return self.send(200, {'result': '', 'others': {'clients': CLIENTS, 'sync_date': int(date)}})
        if route == 'data/syncDB':
            date = os.path.getmtime(os.path.join(DATA, 'catalogue.sql'))
            return self.send(200, {'result': '', 'articles': {'sync_date': int(date)}})
        client = client_by_ct(body.get('client'))
        if client is None:
            return self.send(404, {'result': 'unknown client'})
        if route == 'user/infos':
            return self.send(200, {k: v for k, v in client.items() if k != 'password'})
        if route == 'stats/track':
            with LOCK:
                TRACKED.append({'client': client['ct'], 'action': body.get('action'), 'value': body.get('value')})
            return self.send(200, {'result': 'tracked %d' % len(TRACKED)})
        if route == 'bsds/new':
            fluides = body.get('fluides')
            if not isinstance(fluides, list):
                return self.send(400, {'result': 'fluides missing'})
            with LOCK:
                num = max([int(b['num_bordereau']) for b in BSDS] + [0]) + 1
                types = sorted({str(f.get('type')) for f in fluides if isinstance(f, dict)})
                BSDS.append({'client': str(client['ct']), 'num_bordereau': num,
                             'nom': 'BSD %d - %s' % (num, ', '.join(types)), 'fluides': fluides})
            return self.send(200, {'result': '', 'num_bordereau': num})
        with LOCK:  # bsds/all, oldest first
            mine = [b for b in BSDS if str(b['client']) == str(client['ct'])]
        return self.send(200, sorted(mine, key=lambda b: int(b['num_bordereau'])))

    def log_message(self, fmt, *args):
        pass


TRACKED = []

if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(os.environ.get('STUB_PORT', '80'))), Handler)
    server.serve_forever()
