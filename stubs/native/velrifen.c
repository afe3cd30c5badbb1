/*
 * Stand-in for the flag client's native core (libvelrifen), which can't be had: a small C library
 * loaded by JNA through com.velrifen.mobile._UniFFILib. It keeps the url, sdk key and user
 * attributes, fetches the toggles over plain HTTP from the flag server (POST <url>/toggles with
 * the sdk key in the query and the attributes as a form; reply lines "key TAB type TAB value",
 * value url-encoded, type b/n/s/j, a number as the hex of its IEEE bits), refreshes them every
 * refreshInterval seconds (waiting up to startWait seconds for the first answer) and answers reads
 * from them, or the default. Plain C with POSIX sockets and threads.
 */
#include <netdb.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

typedef struct { int32_t capacity; int32_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef struct { char *host, *port, *path; } FpUrl;
typedef struct { char *url; } FpUrlBuilder;
typedef struct { FpUrl url; char *key; uint32_t refresh, wait; } FpConfig;
typedef struct { char **names, **values; int n; char *stable; } FpUser;
typedef struct { char *key; char type; char *value; } Toggle;
typedef struct {
    FpUrl url; char *key, *form; uint32_t refresh, wait;
    pthread_mutex_t lock; pthread_cond_t cond; pthread_t thread;
    int fetched, closed, joined; Toggle *toggles; int ntoggles;
} VelriFen;

/* ---- buffers and statuses ---- */

RustBuffer ffi_velrifen_1876_rustbuffer_alloc(int32_t size, RustCallStatus *st) {
    RustBuffer b = {size, 0, malloc(size > 0 ? size : 1)};
    (void) st;
    return b;
}

void ffi_velrifen_1876_rustbuffer_free(RustBuffer b, RustCallStatus *st) {
    (void) st;
    free(b.data);
}

static RustBuffer bytes_buf(const void *p, size_t n) {
    RustBuffer b = ffi_velrifen_1876_rustbuffer_alloc((int32_t) n, NULL);
    memcpy(b.data, p, n);
    b.len = (int32_t) n;
    return b;
}

static void fail(RustCallStatus *st, const char *msg) {
    st->code = 2;
    st->error_buf = bytes_buf(msg, strlen(msg));
}

/* A lowered argument is handed over: copy it out as a C string and free it. */
static char *take(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

static void put_be(uint8_t *p, uint64_t v, int n) {
    for (int i = n - 1; i >= 0; i--, v >>= 8) p[i] = (uint8_t) v;
}

/* ---- urls ---- */

void *velrifen_1876_FPUrlBuilder_new(RustBuffer url, RustCallStatus *st) {
    FpUrlBuilder *b = malloc(sizeof *b);
    (void) st;
    b->url = take(url);
    return b;
}

void ffi_velrifen_1876_FPUrlBuilder_object_free(FpUrlBuilder *b, RustCallStatus *st) {
    (void) st;
    free(b->url);
    free(b);
}

/* Some(FpUrl) for http://host[:port][/path], else None. */
RustBuffer velrifen_1876_FPUrlBuilder_build(FpUrlBuilder *b, RustCallStatus *st) {
    uint8_t out[9] = {0};
    const char *p = b->url, *h, *c, *e;
    (void) st;
    if (strncmp(p, "http://", 7) == 0) {
        h = p + 7;
        e = h + strcspn(h, "/?#");
        c = memchr(h, ':', e - h);
        if ((c ? c : e) > h && (!c || c + 1 < e)) {
            FpUrl *u = malloc(sizeof *u);
            u->host = strndup(h, (c ? c : e) - h);
            u->port = c ? strndup(c + 1, e - c - 1) : strdup("80");
            u->path = strndup(e, strcspn(e, "?#"));
            size_t n = strlen(u->path);
            if (n && u->path[n - 1] == '/') u->path[n - 1] = 0;
            out[0] = 1;
            put_be(out + 1, (uint64_t) (uintptr_t) u, 8);
            return bytes_buf(out, 9);
        }
    }
    return bytes_buf(out, 1);
}

static void url_clear(FpUrl *u) {
    free(u->host);
    free(u->port);
    free(u->path);
}

void ffi_velrifen_1876_FPUrl_object_free(FpUrl *u, RustCallStatus *st) {
    (void) st;
    url_clear(u);
    free(u);
}

static FpUrl url_copy(const FpUrl *u) {
    FpUrl c = {strdup(u->host), strdup(u->port), strdup(u->path)};
    return c;
}

/* ---- config and user ---- */

void *velrifen_1876_FPConfig_new(FpUrl *url, RustBuffer key, uint32_t refresh, uint32_t wait,
                                 RustCallStatus *st) {
    FpConfig *c = malloc(sizeof *c);
    (void) st;
    c->url = url_copy(url);
    c->key = take(key);
    c->refresh = refresh;
    c->wait = wait;
    return c;
}

void ffi_velrifen_1876_FPConfig_object_free(FpConfig *c, RustCallStatus *st) {
    (void) st;
    url_clear(&c->url);
    free(c->key);
    free(c);
}

void *velrifen_1876_FPUser_new(RustCallStatus *st) {
    (void) st;
    return calloc(1, sizeof(FpUser));
}

/* Sets an attribute; a later value for the same name replaces the earlier one. */
void velrifen_1876_FPUser_with(FpUser *u, RustBuffer key, RustBuffer value, RustCallStatus *st) {
    char *k = take(key), *v = take(value);
    (void) st;
    for (int i = 0; i < u->n; i++) {
        if (strcmp(u->names[i], k) == 0) {
            free(k);
            free(u->values[i]);
            u->values[i] = v;
            return;
        }
    }
    u->names = realloc(u->names, (u->n + 1) * sizeof(char *));
    u->values = realloc(u->values, (u->n + 1) * sizeof(char *));
    u->names[u->n] = k;
    u->values[u->n++] = v;
}

/* Names the attribute the server buckets percentage rollouts by. */
void velrifen_1876_FPUser_stable_rollout(FpUser *u, RustBuffer key, RustCallStatus *st) {
    (void) st;
    free(u->stable);
    u->stable = take(key);
}

void ffi_velrifen_1876_FPUser_object_free(FpUser *u, RustCallStatus *st) {
    (void) st;
    for (int i = 0; i < u->n; i++) {
        free(u->names[i]);
        free(u->values[i]);
    }
    free(u->names);
    free(u->values);
    free(u->stable);
    free(u);
}

/* ---- http ---- */

typedef struct { char *s; size_t n, cap; } Str;

static void add(Str *s, const char *p, size_t n) {
    if (s->n + n + 1 > s->cap) {
        s->cap = (s->n + n + 1) * 2;
        s->s = realloc(s->s, s->cap);
    }
    memcpy(s->s + s->n, p, n);
    s->n += n;
    s->s[s->n] = 0;
}

static void adds(Str *s, const char *p) { add(s, p, strlen(p)); }

static void add_enc(Str *s, const char *p) {
    char hex[4];
    for (; *p; p++) {
        unsigned char ch = (unsigned char) *p;
        if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')
                || strchr("-._~", ch)) {
            add(s, p, 1);
        } else {
            snprintf(hex, sizeof hex, "%%%02X", ch);
            add(s, hex, 3);
        }
    }
}

static void decode(char *p) {
    char *o = p, hex[3] = {0};
    for (; *p; p++) {
        if (*p == '%' && p[1] && p[2]) {
            hex[0] = p[1];
            hex[1] = p[2];
            *o++ = (char) strtol(hex, NULL, 16);
            p += 2;
        } else {
            *o++ = *p == '+' ? ' ' : *p;
        }
    }
    *o = 0;
}

/* POSTs form to url's path + what with the sdk key; returns the body of a 200 reply, else NULL. */
static char *post(const FpUrl *url, const char *key, const char *what, const char *form) {
    struct addrinfo hints = {0}, *ai;
    struct timeval tv = {5, 0};
    Str req = {0}, resp = {0};
    char buf[4096], len[32];
    char *body = NULL;
    int fd;
    ssize_t n;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(url->host, url->port, &hints, &ai) != 0) return NULL;
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd >= 0) {
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    }
    if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
        snprintf(len, sizeof len, "%zu", strlen(form));
        adds(&req, "POST ");
        adds(&req, url->path);
        adds(&req, what);
        adds(&req, "?sdk_key=");
        add_enc(&req, key);
        adds(&req, " HTTP/1.0\r\nHost: ");
        adds(&req, url->host);
        adds(&req, ":");
        adds(&req, url->port);
        adds(&req, "\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: ");
        adds(&req, len);
        adds(&req, "\r\nConnection: close\r\n\r\n");
        adds(&req, form);
        if (send(fd, req.s, req.n, 0) == (ssize_t) req.n) {
            while ((n = recv(fd, buf, sizeof buf, 0)) > 0) add(&resp, buf, n);
        }
    }
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    if (resp.s && strncmp(resp.s, "HTTP/1.", 7) == 0 && strncmp(resp.s + 8, " 200", 4) == 0) {
        char *b = strstr(resp.s, "\r\n\r\n");
        if (b) body = strdup(b + 4);
    }
    free(req.s);
    free(resp.s);
    return body;
}

/* ---- the client ---- */

static void toggles_free(Toggle *t, int n) {
    for (int i = 0; i < n; i++) {
        free(t[i].key);
        free(t[i].value);
    }
    free(t);
}

/* One fetch; a failed one keeps the toggles already held. */
static void fetch(VelriFen *f) {
    char *body = post(&f->url, f->key, "/toggles", f->form), *line, *save = NULL;
    Toggle *t = NULL;
    int n = 0;
    if (!body) return;
    for (line = strtok_r(body, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *t1 = strchr(line, '\t'), *t2 = t1 ? strchr(t1 + 1, '\t') : NULL;
        if (!t2 || t2 != t1 + 2) continue;
        *t1 = *t2 = 0;
        t = realloc(t, (n + 1) * sizeof *t);
        t[n].key = strdup(line);
        t[n].type = t1[1];
        t[n].value = strdup(t2 + 1);
        decode(t[n].key);
        decode(t[n++].value);
    }
    free(body);
    pthread_mutex_lock(&f->lock);
    toggles_free(f->toggles, f->ntoggles);
    f->toggles = t;
    f->ntoggles = n;
    pthread_mutex_unlock(&f->lock);
}

static void deadline(struct timespec *ts, uint32_t seconds) {
    clock_gettime(CLOCK_REALTIME, ts);
    ts->tv_sec += seconds;
}

/* Fetches at once, then every refresh seconds (0: once) until closed. */
static void *refresher(void *arg) {
    VelriFen *f = arg;
    struct timespec ts;
    for (;;) {
        fetch(f);
        pthread_mutex_lock(&f->lock);
        f->fetched = 1;
        pthread_cond_broadcast(&f->cond);
        if (f->refresh) {
            deadline(&ts, f->refresh);
            while (!f->closed && pthread_cond_timedwait(&f->cond, &f->lock, &ts) == 0) {}
        } else {
            while (!f->closed) pthread_cond_wait(&f->cond, &f->lock);
        }
        int closed = f->closed;
        pthread_mutex_unlock(&f->lock);
        if (closed) return NULL;
    }
}

void *velrifen_1876_VelriFen_new(FpConfig *c, FpUser *u, RustCallStatus *st) {
    VelriFen *f = calloc(1, sizeof *f);
    Str form = {0};
    struct timespec ts;
    adds(&form, "");
    for (int i = 0; i < u->n; i++) {
        if (i) adds(&form, "&");
        add_enc(&form, u->names[i]);
        adds(&form, "=");
        add_enc(&form, u->values[i]);
    }
    if (u->stable) {
        adds(&form, u->n ? "&" : "");
        adds(&form, "stable_rollout=");
        add_enc(&form, u->stable);
    }
    f->url = url_copy(&c->url);
    f->key = strdup(c->key);
    f->form = form.s;
    f->refresh = c->refresh;
    f->wait = c->wait;
    pthread_mutex_init(&f->lock, NULL);
    pthread_cond_init(&f->cond, NULL);
    if (pthread_create(&f->thread, NULL, refresher, f) != 0) {
        fail(st, "cannot start the refresh thread");
        return NULL;
    }
    pthread_mutex_lock(&f->lock);
    deadline(&ts, f->wait);
    while (!f->fetched && pthread_cond_timedwait(&f->cond, &f->lock, &ts) == 0) {}
    pthread_mutex_unlock(&f->lock);
    return f;
}

void velrifen_1876_VelriFen_close(VelriFen *f, RustCallStatus *st) {
    (void) st;
    pthread_mutex_lock(&f->lock);
    f->closed = 1;
    pthread_cond_broadcast(&f->cond);
    int join = !f->joined;
    f->joined = 1;
    pthread_mutex_unlock(&f->lock);
    if (join) pthread_join(f->thread, NULL);
}

void ffi_velrifen_1876_VelriFen_object_free(VelriFen *f, RustCallStatus *st) {
    velrifen_1876_VelriFen_close(f, st);
    toggles_free(f->toggles, f->ntoggles);
    url_clear(&f->url);
    free(f->key);
    free(f->form);
    pthread_mutex_destroy(&f->lock);
    pthread_cond_destroy(&f->cond);
    free(f);
}

/* Sends an event with an optional value (tag byte, then a big-endian double) to the server. */
void velrifen_1876_VelriFen_track(VelriFen *f, RustBuffer event, RustBuffer value, RustCallStatus *st) {
    char *e = take(event), num[32];
    Str form = {0};
    uint64_t bits = 0;
    adds(&form, "event=");
    add_enc(&form, e);
    if (value.len == 9 && value.data[0]) {
        for (int i = 1; i < 9; i++) bits = bits << 8 | value.data[i];
        snprintf(num, sizeof num, "&value=%016llx", (unsigned long long) bits);
        adds(&form, num);
    }
    free(value.data);
    char *reply = post(&f->url, f->key, "/events", form.s);
    if (!reply) fail(st, "the flag server refused the event");
    free(reply);
    free(form.s);
    free(e);
}

/* Looks key up as type; the copy of its value is the caller's, NULL when missing or another type. */
static char *lookup(VelriFen *f, RustBuffer key, char type, const char **reason) {
    char *k = take(key), *v = NULL;
    *reason = "missing";
    pthread_mutex_lock(&f->lock);
    for (int i = 0; i < f->ntoggles; i++) {
        if (strcmp(f->toggles[i].key, k) == 0) {
            if (f->toggles[i].type == type) {
                v = strdup(f->toggles[i].value);
                *reason = "ok";
            } else {
                *reason = "type mismatch";
            }
            break;
        }
    }
    pthread_mutex_unlock(&f->lock);
    free(k);
    return v;
}

static double number(VelriFen *f, RustBuffer key, double def, const char **reason) {
    char *v = lookup(f, key, 'n', reason);
    if (v) {
        uint64_t bits = strtoull(v, NULL, 16);
        memcpy(&def, &bits, sizeof def);
        free(v);
    }
    return def;
}

static int8_t boolean(VelriFen *f, RustBuffer key, int8_t def, const char **reason) {
    char *v = lookup(f, key, 'b', reason);
    if (v) def = strcmp(v, "true") == 0;
    free(v);
    return def;
}

static char *text(VelriFen *f, RustBuffer key, char type, RustBuffer def, const char **reason) {
    char *v = lookup(f, key, type, reason), *d = take(def);
    if (!v) return d;
    free(d);
    return v;
}

/* A detail record: the value as head (n bytes), then the reason as an i32 length and its bytes. */
static RustBuffer detail(const uint8_t *head, size_t n, const char *reason) {
    size_t r = strlen(reason);
    RustBuffer b = ffi_velrifen_1876_rustbuffer_alloc((int32_t) (n + 4 + r), NULL);
    memcpy(b.data, head, n);
    put_be(b.data + n, r, 4);
    memcpy(b.data + n + 4, reason, r);
    b.len = (int32_t) (n + 4 + r);
    return b;
}

static RustBuffer text_detail(char *v, const char *reason) {
    size_t n = strlen(v);
    uint8_t *head = malloc(n + 4);
    put_be(head, n, 4);
    memcpy(head + 4, v, n);
    RustBuffer b = detail(head, n + 4, reason);
    free(head);
    free(v);
    return b;
}

static RustBuffer text_value(char *v) {
    RustBuffer b = bytes_buf(v, strlen(v));
    free(v);
    return b;
}

double velrifen_1876_VelriFen_number_value(VelriFen *f, RustBuffer key, double def, RustCallStatus *st) {
    const char *reason;
    (void) st;
    return number(f, key, def, &reason);
}

int8_t velrifen_1876_VelriFen_bool_value(VelriFen *f, RustBuffer key, int8_t def, RustCallStatus *st) {
    const char *reason;
    (void) st;
    return boolean(f, key, def, &reason);
}

RustBuffer velrifen_1876_VelriFen_string_value(VelriFen *f, RustBuffer key, RustBuffer def, RustCallStatus *st) {
    const char *reason;
    (void) st;
    return text_value(text(f, key, 's', def, &reason));
}

RustBuffer velrifen_1876_VelriFen_json_value(VelriFen *f, RustBuffer key, RustBuffer def, RustCallStatus *st) {
    const char *reason;
    (void) st;
    return text_value(text(f, key, 'j', def, &reason));
}

RustBuffer velrifen_1876_VelriFen_number_detail(VelriFen *f, RustBuffer key, double def, RustCallStatus *st) {
    const char *reason;
    uint8_t head[8];
    uint64_t bits;
    double d = number(f, key, def, &reason);
    (void) st;
    memcpy(&bits, &d, sizeof bits);
    put_be(head, bits, 8);
    return detail(head, 8, reason);
}

RustBuffer velrifen_1876_VelriFen_bool_detail(VelriFen *f, RustBuffer key, int8_t def, RustCallStatus *st) {
    const char *reason;
    uint8_t head = (uint8_t) boolean(f, key, def, &reason);
    (void) st;
    return detail(&head, 1, reason);
}

RustBuffer velrifen_1876_VelriFen_string_detail(VelriFen *f, RustBuffer key, RustBuffer def, RustCallStatus *st) {
    const char *reason;
    char *v = text(f, key, 's', def, &reason);
    (void) st;
    return text_detail(v, reason);
}

RustBuffer velrifen_1876_VelriFen_json_detail(VelriFen *f, RustBuffer key, RustBuffer def, RustCallStatus *st) {
    const char *reason;
    char *v = text(f, key, 'j', def, &reason);
    (void) st;
    return text_detail(v, reason);
}
