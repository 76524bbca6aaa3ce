/*
 * Carries the inputs of an upload: an input stream, a callback, a string, two dates, a size, a
 * progress listener and two more strings, each read through its own getter.
 */
package com.box.sdk;

import java.io.InputStream;
import java.util.Date;

public class y0_2 {
    private InputStream a;
    private UploadFileCallback b;
    private String c;
    private Date d;
    private Date e;
    private long f;
    private ProgressListener g;
    private String h;
    private String i;

    public InputStream a() {
        return this.a;
    }

    public Date b() {
        return this.d;
    }

    public String c() {
        return this.i;
    }

    public Date d() {
        return this.e;
    }

    public String e() {
        return this.c;
    }

    public ProgressListener f() {
        return this.g;
    }

    public String g() {
        return this.h;
    }

    public long h() {
        return this.f;
    }

    public UploadFileCallback i() {
        return this.b;
    }

    /**
     * Only the stream, the string e() returns, the progress listener and the size have setters
     * here, and each setter returns this so that calls can be chained.
     */
    public y0_2 j(InputStream inputStream) {
        this.a = inputStream;
        return this;
    }

    public y0_2 k(String str) {
        this.c = str;
        return this;
    }

    public y0_2 l(ProgressListener sharedLink) {
        this.g = sharedLink;
        return this;
    }

    public y0_2 m(long size) {
        this.f = size;
        return this;
    }
}
