/*
 * Sugar ORM record holding nine string fields, each with a plain getter and setter.
 */
package com.sellator.docs.model;

import com.orm.SugarRecord;

/**
 * Extending SugarRecord lets instances be saved and queried as table rows.
 */
public class Article extends SugarRecord<Article> {
    /**
     * Sugar derives column names from these package-private field names, so renaming a field
     * changes the column it maps to.
     */
    String ct;
    String cd;
    String pg;
    String marq_nm;
    String marq_nm_rech;
    String nm_rech;
    String nm;
    String nf_photo;
    String sect;

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public String getCd() {
        return cd;
    }

    public void setCd(String cd) {
        this.cd = cd;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getMarq_nm() {
        return marq_nm;
    }

    public void setMarq_nm(String marq_nm) {
        this.marq_nm = marq_nm;
    }

    public String getMarq_nm_rech() {
        return marq_nm_rech;
    }

    public void setMarq_nm_rech(String marq_nm_rech) {
        this.marq_nm_rech = marq_nm_rech;
    }

    public String getNm_rech() {
        return nm_rech;
    }

    public void setNm_rech(String nm_rech) {
        this.nm_rech = nm_rech;
    }

    public String getNm() {
        return nm;
    }

    public void setNm(String nm) {
        this.nm = nm;
    }

    public String getNf_photo() {
        return nf_photo;
    }

    public void setNf_photo(String nf_photo) {
        this.nf_photo = nf_photo;
    }

    public String getSect() {
        return sect;
    }

    public void setSect(String sect) {
        this.sect = sect;
    }
}
