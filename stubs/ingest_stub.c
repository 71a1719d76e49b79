/*
 * Stand-in for the native core and the remote ingest service: a small JNI library (libingeststub)
 * that implements the native methods of FFIBootstrap, FFIClient and FFIChannel so that the
 * library runs here. It is not the production core.
 *
 * The "service" is kept in this process: for every fully qualified channel name
 * DB.SCHEMA.PIPE.CHANNEL the latest committed offset token. When INGEST_STUB_DIR names a folder,
 * each commit appends its NDJSON rows, as received, to <DB>.<SCHEMA>.<PIPE>.ndjson there.
 * Clients and channels are handle numbers (from 1), never memory addresses. Every native that
 * returns a String returns the JSON envelope that FFIUtil decodes: {"value": ...} or an error with
 * errorCodeName, message, httpStatusCode and httpStatusName.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define JNIFN(cls, name) Java_com_evrerel_ingest_streaming_##cls##_##name
#define PKG "com/evrerel/ingest/streaming/"
#define COMMIT_AGE_MS 1000

/* ---------- strings and JSON ---------- */

typedef struct {
  char *s;
  size_t len, cap;
} buf_t;

static void buf_add(buf_t *b, const char *p, size_t n) {
  if (b->len + n + 1 > b->cap) {
    b->cap = (b->len + n + 1) * 2;
    b->s = realloc(b->s, b->cap);
  }
  memcpy(b->s + b->len, p, n);
  b->len += n;
  b->s[b->len] = 0;
}

static void buf_printf(buf_t *b, const char *fmt, ...) {
  char tmp[256];
  va_list ap;
  va_start(ap, fmt);
  int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
  va_end(ap);
  if (n < (int)sizeof tmp) {
    buf_add(b, tmp, n);
    return;
  }
  char *big = malloc(n + 1);
  va_start(ap, fmt);
  vsnprintf(big, n + 1, fmt, ap);
  va_end(ap);
  buf_add(b, big, n);
  free(big);
}

/* Appends s as a JSON string, or null. */
static void buf_json(buf_t *b, const char *s) {
  if (!s) {
    buf_add(b, "null", 4);
    return;
  }
  buf_add(b, "\"", 1);
  for (; *s; s++) {
    unsigned char c = (unsigned char)*s;
    if (c == '"' || c == '\\') {
      char esc[2] = {'\\', (char)c};
      buf_add(b, esc, 2);
    } else if (c < 0x20) {
      buf_printf(b, "\\u%04x", c);
    } else {
      buf_add(b, (const char *)&c, 1);
    }
  }
  buf_add(b, "\"", 1);
}

static char *join3(const char *a, const char *b, const char *c) {
  buf_t out = {0};
  buf_printf(&out, "%s.%s.%s", a, b, c);
  return out.s;
}

typedef struct {
  const char *name;
  int http;
  const char *http_name;
} code_t;

static const code_t CLOSED_CLIENT = {"ClosedClientError", 409, "Conflict"};
static const code_t CLOSED_CHANNEL = {"ClosedChannelError", 409, "Conflict"};
static const code_t INVALID_CHANNEL = {"InvalidChannelError", 409, "Conflict"};
static const code_t INVALID_ARGUMENT = {"InvalidArgument", 400, "Bad Request"};
static const code_t NOT_FOUND = {"ChannelNotFound", 404, "Not Found"};
static const code_t AUTH_FAILED = {"AuthTokenRefreshFailed", 401, "Unauthorized"};
static const code_t NATIVE_FAILURE = {"Fatal", 500, "Internal Server Error"};

/* Returns a malloc'd error envelope. */
static char *error_json(code_t code, const char *fmt, ...) {
  char msg[512];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  buf_t b = {0};
  buf_add(&b, "{\"errorCodeName\":", 17);
  buf_json(&b, code.name);
  buf_add(&b, ",\"message\":", 11);
  buf_json(&b, msg);
  buf_printf(&b, ",\"httpStatusCode\":%d,\"httpStatusName\":", code.http);
  buf_json(&b, code.http_name);
  buf_add(&b, "}", 1);
  return b.s;
}

/* Hands a malloc'd string to Java and frees it. */
static jstring to_java(JNIEnv *env, char *s) {
  jstring out = (*env)->NewStringUTF(env, s);
  free(s);
  return out;
}

/* Wraps a JSON value (taken and freed) in the success envelope. */
static jstring ok_result(JNIEnv *env, char *value_json) {
  buf_t b = {0};
  buf_printf(&b, "{\"value\":%s}", value_json ? value_json : "null");
  free(value_json);
  return to_java(env, b.s);
}

/* Wraps a malloc'd string (taken and freed) as a JSON string value. */
static jstring string_result(JNIEnv *env, char *s) {
  buf_t b = {0};
  buf_json(&b, s);
  free(s);
  return ok_result(env, b.s);
}

static jstring result_or_error(JNIEnv *env, char *err) {
  return err ? to_java(env, err) : ok_result(env, NULL);
}

/* A malloc'd copy of a Java string, or NULL for null. */
static char *from_java(JNIEnv *env, jstring s) {
  if (!s) return NULL;
  const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
  char *copy = strdup(utf);
  (*env)->ReleaseStringUTFChars(env, s, utf);
  return copy;
}

static long long now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_REALTIME, &ts);
  return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---------- state ---------- */

typedef struct {
  void **items;
  long n, cap;
} table_t;

static long table_add(table_t *t, void *item) {
  if (t->n == t->cap) {
    t->cap = t->cap ? t->cap * 2 : 16;
    t->items = realloc(t->items, t->cap * sizeof(void *));
  }
  t->items[t->n++] = item;
  return t->n;
}

static void *table_get(table_t *t, jlong handle) {
  return handle >= 1 && handle <= t->n ? t->items[handle - 1] : NULL;
}

typedef struct {
  char *name, *db, *schema, *pipe, *fq_pipe;
  int closed;
  jobject provider; /* global ref, or NULL */
  long long expires; /* epoch millis of the token's expiry, -1 for none */
} client_t;

typedef struct {
  buf_t rows;
  char *end_token;
  long long *ids;
  int nids, cap_ids;
} batch_t;

typedef struct {
  jlong client;
  char *name, *fq;
  jobject callback; /* global ref to the MarkCompleteCallback */
  int closed;
  char *invalid_reason; /* set once the channel is invalid */
  batch_t batch;
  long long since; /* when the oldest buffered append arrived, 0 when nothing is buffered */
} channel_t;

/* Service side: fully qualified channel name -> latest committed token. */
typedef struct {
  char *fq;
  char *token;
} entry_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static table_t clients, channels;
static entry_t *service;
static int nservice, cap_service;
static long request_counter;

static JavaVM *jvm;
static int bootstrapped;
static jmethodID mid_mark_complete, mid_invalidate, mid_refresh, mid_expires, mid_long_value,
    mid_to_string, mid_map_get, mid_list_size, mid_list_get;

static entry_t *service_find(const char *fq) {
  for (int i = 0; i < nservice; i++)
    if (!strcmp(service[i].fq, fq)) return &service[i];
  return NULL;
}

static entry_t *service_upsert(const char *fq) {
  entry_t *e = service_find(fq);
  if (e) return e;
  if (nservice == cap_service) {
    cap_service = cap_service ? cap_service * 2 : 16;
    service = realloc(service, cap_service * sizeof(entry_t));
  }
  service[nservice] = (entry_t){strdup(fq), NULL};
  return &service[nservice++];
}

static void free_batch(batch_t *b) {
  free(b->rows.s);
  free(b->end_token);
  free(b->ids);
  memset(b, 0, sizeof *b);
}

/* Drops the channel's buffer. Call with the lock held. */
static void drop_batch(channel_t *ch) {
  free_batch(&ch->batch);
  ch->since = 0;
}

/* Moves the channel's buffer into *out. Call with the lock held. */
static void take_batch(channel_t *ch, batch_t *out) {
  *out = ch->batch;
  memset(&ch->batch, 0, sizeof ch->batch);
  ch->since = 0;
}

static client_t *open_client(jlong handle) {
  client_t *c = table_get(&clients, handle);
  return c && !c->closed ? c : NULL;
}

/* The channel when it and its client are open, else NULL. Call with the lock held. */
static channel_t *open_channel(jlong handle) {
  channel_t *ch = table_get(&channels, handle);
  return ch && !ch->closed && open_client(ch->client) ? ch : NULL;
}

/* DB.SCHEMA.PIPE.CHANNEL for a channel name on the client (malloc'd). */
static char *channel_fq(client_t *c, const char *name) {
  buf_t out = {0};
  buf_printf(&out, "%s.%s", c->fq_pipe, name);
  return out.s;
}

/* Appends ,"closedErrorMessage":"<what> <name> is closed"} to a result value. */
static void end_with_closed_message(buf_t *b, const char *what, const char *name) {
  buf_t msg = {0};
  buf_printf(&msg, "%s %s is closed", what, name);
  buf_add(b, ",\"closedErrorMessage\":", 22);
  buf_json(b, msg.s);
  buf_add(b, "}", 1);
  free(msg.s);
}

static char *closed_channel_error(jlong handle) {
  return error_json(CLOSED_CHANNEL, "Channel handle %lld is closed", (long long)handle);
}

static char *closed_client_error(jlong handle) {
  return error_json(CLOSED_CLIENT, "Client handle %lld is closed", (long long)handle);
}

/* ---------- calls into Java, always without the lock ---------- */

/* Logs and clears an exception a callback left pending. */
static void clear_exception(JNIEnv *env) {
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
  }
}

static int compare_ids(const void *a, const void *b) {
  long long x = *(const long long *)a, y = *(const long long *)b;
  return x < y ? -1 : x > y;
}

/* markComplete(inclusive [min, max] pairs, result, requestId, 0) for the batch's futureIds. */
static void acknowledge(JNIEnv *env, jobject callback, batch_t *b, const char *result,
                        const char *request_id) {
  if (b->nids == 0) return;
  qsort(b->ids, b->nids, sizeof(long long), compare_ids);
  jlong *ranges = malloc(2 * b->nids * sizeof(jlong));
  int n = 0;
  for (int i = 0; i < b->nids; i++) {
    if (n && ranges[n - 1] + 1 == b->ids[i]) {
      ranges[n - 1] = b->ids[i];
    } else {
      ranges[n++] = b->ids[i];
      ranges[n++] = b->ids[i];
    }
  }
  jlongArray array = (*env)->NewLongArray(env, n);
  (*env)->SetLongArrayRegion(env, array, 0, n, ranges);
  free(ranges);
  jstring res = (*env)->NewStringUTF(env, result);
  jstring req = request_id ? (*env)->NewStringUTF(env, request_id) : NULL;
  (*env)->CallVoidMethod(env, callback, mid_mark_complete, array, res, req, 0);
  clear_exception(env);
  (*env)->DeleteLocalRef(env, array);
  (*env)->DeleteLocalRef(env, res);
  if (req) (*env)->DeleteLocalRef(env, req);
}

/* invalidateAllPendingFutures(error) on the callback; takes and frees error. */
static void invalidate_pending(JNIEnv *env, jobject callback, char *error) {
  jstring res = (*env)->NewStringUTF(env, error);
  free(error);
  (*env)->CallVoidMethod(env, callback, mid_invalidate, res);
  clear_exception(env);
  (*env)->DeleteLocalRef(env, res);
}

/* Calls refreshAuthToken(); returns an error envelope, or NULL and the token's expiry. */
static char *refresh_token(JNIEnv *env, jobject provider, long long *expires) {
  jobject token = (*env)->CallObjectMethod(env, provider, mid_refresh);
  jthrowable thrown = (*env)->ExceptionOccurred(env);
  if (thrown) {
    (*env)->ExceptionClear(env);
    jstring text = (*env)->CallObjectMethod(env, thrown, mid_to_string);
    char *why = from_java(env, text);
    char *err = error_json(AUTH_FAILED, "refreshAuthToken() threw %s", why ? why : "?");
    free(why);
    (*env)->DeleteLocalRef(env, thrown);
    if (text) (*env)->DeleteLocalRef(env, text);
    return err;
  }
  if (!token) return error_json(AUTH_FAILED, "refreshAuthToken() returned null");
  jobject boxed = (*env)->CallObjectMethod(env, token, mid_expires);
  *expires = boxed ? (*env)->CallLongMethod(env, boxed, mid_long_value) : -1;
  (*env)->DeleteLocalRef(env, token);
  if (boxed) (*env)->DeleteLocalRef(env, boxed);
  return NULL;
}

/* ---------- commits ---------- */

/* Appends committed rows to <DB>.<SCHEMA>.<PIPE>.ndjson under INGEST_STUB_DIR. Lock held. */
static void write_rows(client_t *c, buf_t *rows) {
  const char *dir = getenv("INGEST_STUB_DIR");
  if (!dir || !*dir || !rows->len || !c) return;
  mkdir(dir, 0777);
  buf_t path = {0};
  buf_printf(&path, "%s/%s.ndjson", dir, c->fq_pipe);
  FILE *f = fopen(path.s, "ab");
  if (f) {
    fwrite(rows->s, 1, rows->len, f);
    if (rows->s[rows->len - 1] != '\n') fputc('\n', f);
    fclose(f);
  } else {
    fprintf(stderr, "ingest stub: cannot append to %s\n", path.s);
  }
  free(path.s);
}

/*
 * Commits what the channel has buffered: writes the rows, makes the last end token the committed
 * token and acknowledges the futureIds. When the client's token has expired and its refresh
 * fails, the commit is refused: rows are dropped, the futureIds get the error, and the error is
 * returned (malloc'd).
 */
static char *commit_channel(JNIEnv *env, jlong handle) {
  jobject provider = NULL;
  pthread_mutex_lock(&lock);
  channel_t *ch = table_get(&channels, handle);
  if (!ch || !ch->since) {
    pthread_mutex_unlock(&lock);
    return NULL;
  }
  client_t *c = table_get(&clients, ch->client);
  if (c && c->provider && c->expires >= 0 && now_ms() >= c->expires)
    provider = (*env)->NewGlobalRef(env, c->provider);
  pthread_mutex_unlock(&lock);

  char *err = NULL;
  long long expires = -1;
  if (provider) {
    err = refresh_token(env, provider, &expires);
    (*env)->DeleteGlobalRef(env, provider);
  }

  batch_t b;
  char request_id[32];
  pthread_mutex_lock(&lock);
  ch = table_get(&channels, handle);
  if (!ch) {
    pthread_mutex_unlock(&lock);
    free(err);
    return NULL;
  }
  take_batch(ch, &b);
  c = table_get(&clients, ch->client);
  if (!err) {
    if (provider && c) c->expires = expires;
    write_rows(c, &b.rows);
    if (b.end_token) {
      entry_t *e = service_upsert(ch->fq);
      free(e->token);
      e->token = strdup(b.end_token);
    }
  }
  snprintf(request_id, sizeof request_id, "req-%ld", ++request_counter);
  jobject callback = (*env)->NewGlobalRef(env, ch->callback);
  pthread_mutex_unlock(&lock);

  acknowledge(env, callback, &b, err ? err : "", request_id);
  (*env)->DeleteGlobalRef(env, callback);
  free_batch(&b);
  return err;
}

/* Drops the channel's buffer and fails its futureIds with the error (taken and freed). */
static void discard_channel(JNIEnv *env, jlong handle, char *error) {
  pthread_mutex_lock(&lock);
  channel_t *ch = table_get(&channels, handle);
  if (!ch || !ch->since) {
    pthread_mutex_unlock(&lock);
    free(error);
    return;
  }
  drop_batch(ch);
  jobject callback = (*env)->NewGlobalRef(env, ch->callback);
  pthread_mutex_unlock(&lock);
  invalidate_pending(env, callback, error);
  (*env)->DeleteGlobalRef(env, callback);
}

/* Handles of the client's channels that are not closed; with mark_closed, closes them. Lock held. */
static jlong *client_channels(jlong client, int mark_closed, int *count) {
  jlong *out = malloc((channels.n + 1) * sizeof(jlong));
  *count = 0;
  for (long i = 0; i < channels.n; i++) {
    channel_t *ch = channels.items[i];
    if (ch && ch->client == client && !ch->closed) {
      out[(*count)++] = i + 1;
      if (mark_closed) ch->closed = 1;
    }
  }
  return out;
}

/* Commits every open channel of the client; returns the first error. */
static char *flush_client(JNIEnv *env, jlong client) {
  int n;
  pthread_mutex_lock(&lock);
  if (!open_client(client)) {
    pthread_mutex_unlock(&lock);
    return closed_client_error(client);
  }
  jlong *handles = client_channels(client, 0, &n);
  pthread_mutex_unlock(&lock);
  char *first = NULL;
  for (int i = 0; i < n; i++) {
    char *err = commit_channel(env, handles[i]);
    if (first) free(err);
    else first = err;
  }
  free(handles);
  return first;
}

/* Commits one open channel; returns its error, or a closed error. */
static char *flush_channel(JNIEnv *env, jlong handle) {
  pthread_mutex_lock(&lock);
  int open = open_channel(handle) != NULL;
  pthread_mutex_unlock(&lock);
  return open ? commit_channel(env, handle) : closed_channel_error(handle);
}

/* Background committer: commits each channel whose buffered rows are about a second old. */
static void *committer(void *unused) {
  (void)unused;
  JNIEnv *env;
  if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK) return NULL;
  for (;;) {
    struct timespec pause = {0, 100 * 1000000};
    nanosleep(&pause, NULL);
    pthread_mutex_lock(&lock);
    long long now = now_ms();
    jlong *due = malloc((channels.n + 1) * sizeof(jlong));
    int n = 0;
    for (long i = 0; i < channels.n; i++) {
      channel_t *ch = channels.items[i];
      if (ch && ch->since && now - ch->since >= COMMIT_AGE_MS) due[n++] = i + 1;
    }
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < n; i++) {
      (*env)->PushLocalFrame(env, 16);
      free(commit_channel(env, due[i]));
      (*env)->PopLocalFrame(env, NULL);
    }
    free(due);
  }
  return NULL;
}

/* ---------- FFIBootstrap ---------- */

static jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig) {
  if ((*env)->ExceptionCheck(env)) return NULL;
  jclass c = (*env)->FindClass(env, cls);
  if (!c) return NULL;
  jmethodID id = (*env)->GetMethodID(env, c, name, sig);
  (*env)->NewGlobalRef(env, c); /* keeps the class, and so the method id, loaded */
  return id;
}

JNIEXPORT jstring JNICALL JNIFN(FFIBootstrap, nativeBootstrap)(JNIEnv *env, jclass cls) {
  (void)cls;
  pthread_mutex_lock(&lock);
  int first = !bootstrapped;
  bootstrapped = 1;
  pthread_mutex_unlock(&lock);
  if (!first) return ok_result(env, NULL);
  (*env)->GetJavaVM(env, &jvm);
  mid_mark_complete = method(env, PKG "MarkCompleteCallback", "markComplete",
                             "([JLjava/lang/String;Ljava/lang/String;I)V");
  mid_invalidate = method(env, PKG "MarkCompleteCallback", "invalidateAllPendingFutures",
                          "(Ljava/lang/String;)V");
  mid_refresh = method(env, PKG "AuthTokenProvider", "refreshAuthToken", "()L" PKG "AuthToken;");
  mid_expires = method(env, PKG "AuthToken", "getExpiresAtEpochMillis", "()Ljava/lang/Long;");
  mid_long_value = method(env, "java/lang/Long", "longValue", "()J");
  mid_to_string = method(env, "java/lang/Object", "toString", "()Ljava/lang/String;");
  mid_map_get = method(env, "java/util/Map", "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
  mid_list_size = method(env, "java/util/List", "size", "()I");
  mid_list_get = method(env, "java/util/List", "get", "(I)Ljava/lang/Object;");
  if ((*env)->ExceptionCheck(env)) {
    (*env)->ExceptionClear(env);
    return to_java(env, error_json(NATIVE_FAILURE, "bootstrap could not find a Java method"));
  }
  pthread_t thread;
  if (pthread_create(&thread, NULL, committer, NULL) != 0)
    return to_java(env, error_json(NATIVE_FAILURE, "bootstrap could not start the committer"));
  pthread_detach(thread);
  return ok_result(env, NULL);
}

/* ---------- FFIClient ---------- */

JNIEXPORT jstring JNICALL JNIFN(FFIClient, newClient)(
    JNIEnv *env, jclass cls, jstring client_name, jstring db_name, jstring schema_name,
    jstring pipe_name, jstring profile_json_path, jobject properties, jboolean is_table_mode,
    jobject provider) {
  (void)cls, (void)profile_json_path, (void)is_table_mode;
  const char *labels[] = {"clientName", "dbName", "schemaName", "pipeName"};
  jstring given[] = {client_name, db_name, schema_name, pipe_name};
  char *names[4];
  for (int i = 0; i < 4; i++) names[i] = from_java(env, given[i]);
  char *err = NULL;
  for (int i = 0; i < 4 && !err; i++)
    if (!names[i] || !*names[i])
      err = error_json(INVALID_ARGUMENT, "%s must not be null or empty", labels[i]);

  char *format = NULL;
  if (!err && properties) {
    jstring key = (*env)->NewStringUTF(env, "binary_input_format");
    jstring value = (*env)->CallObjectMethod(env, properties, mid_map_get, key);
    format = from_java(env, value);
    (*env)->DeleteLocalRef(env, key);
    if (format && strcmp(format, "BASE64") && strcmp(format, "HEX"))
      err = error_json(INVALID_ARGUMENT, "binary_input_format must be BASE64 or HEX, not %s",
                       format);
  }
  long long expires = -1;
  if (!err && provider) err = refresh_token(env, provider, &expires);
  if (err) {
    for (int i = 0; i < 4; i++) free(names[i]);
    free(format);
    return to_java(env, err);
  }

  client_t *c = calloc(1, sizeof *c);
  c->name = names[0];
  c->db = names[1];
  c->schema = names[2];
  c->pipe = names[3];
  c->fq_pipe = join3(c->db, c->schema, c->pipe);
  c->provider = provider ? (*env)->NewGlobalRef(env, provider) : NULL;
  c->expires = expires;
  pthread_mutex_lock(&lock);
  long handle = table_add(&clients, c);
  pthread_mutex_unlock(&lock);

  buf_t b = {0};
  buf_printf(&b, "{\"clientPtr\":%ld,\"binaryInputFormat\":", handle);
  buf_json(&b, format ? format : "BASE64");
  end_with_closed_message(&b, "Client", c->name);
  free(format);
  return ok_result(env, b.s);
}

JNIEXPORT jstring JNICALL JNIFN(FFIClient, closeClient)(JNIEnv *env, jclass cls, jlong client,
                                                        jboolean wait_for_flush, jint timeout) {
  (void)cls, (void)timeout;
  int n;
  pthread_mutex_lock(&lock);
  client_t *c = open_client(client);
  if (!c) {
    pthread_mutex_unlock(&lock);
    return to_java(env, closed_client_error(client));
  }
  c->closed = 1;
  jlong *handles = client_channels(client, 1, &n);
  char *name = strdup(c->name);
  pthread_mutex_unlock(&lock);
  for (int i = 0; i < n; i++) {
    if (wait_for_flush)
      free(commit_channel(env, handles[i]));
    else
      discard_channel(env, handles[i],
                      error_json(CLOSED_CLIENT, "Client %s was closed before its rows were "
                                                "flushed", name));
  }
  free(handles);
  free(name);
  return ok_result(env, NULL);
}

JNIEXPORT void JNICALL JNIFN(FFIClient, destroyClient)(JNIEnv *env, jclass cls, jlong client) {
  (void)cls;
  pthread_mutex_lock(&lock);
  client_t *c = table_get(&clients, client);
  if (c) {
    clients.items[client - 1] = NULL;
    if (c->provider) (*env)->DeleteGlobalRef(env, c->provider);
    free(c->name), free(c->db), free(c->schema), free(c->pipe), free(c->fq_pipe), free(c);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL JNIFN(FFIClient, initiateFlush)(JNIEnv *env, jclass cls,
                                                          jlong client) {
  (void)cls;
  return result_or_error(env, flush_client(env, client));
}

JNIEXPORT jstring JNICALL JNIFN(FFIClient, waitForFlush)(JNIEnv *env, jclass cls, jlong client,
                                                         jint timeout) {
  (void)cls, (void)timeout;
  return result_or_error(env, flush_client(env, client));
}

JNIEXPORT jstring JNICALL JNIFN(FFIClient, dropChannelByName)(JNIEnv *env, jclass cls,
                                                              jlong client, jstring channel) {
  (void)cls;
  char *name = from_java(env, channel);
  char *err = NULL;
  pthread_mutex_lock(&lock);
  client_t *c = open_client(client);
  if (!c) {
    err = closed_client_error(client);
  } else {
    char *fq = channel_fq(c, name ? name : "");
    entry_t *e = name ? service_find(fq) : NULL;
    if (!e) {
      err = error_json(NOT_FOUND, "Channel %s does not exist", fq);
    } else {
      free(e->fq);
      free(e->token);
      *e = service[--nservice];
      for (long i = 0; i < channels.n; i++) {
        channel_t *ch = channels.items[i];
        if (ch && !ch->closed && !strcmp(ch->fq, fq)) {
          drop_batch(ch);
          ch->closed = 1;
        }
      }
    }
    free(fq);
  }
  pthread_mutex_unlock(&lock);
  free(name);
  return result_or_error(env, err);
}

/* Appends {"statusCode":..,"latestCommittedOffsetToken":..} for fq from the service side. */
static void status_json(buf_t *b, const char *fq, const char *invalid_reason) {
  entry_t *e = service_find(fq);
  buf_add(b, "{\"statusCode\":", 14);
  buf_json(b, !e ? "NOT_FOUND" : invalid_reason ? "INVALID" : "SUCCESS");
  buf_add(b, ",\"latestCommittedOffsetToken\":", 30);
  buf_json(b, e ? e->token : NULL);
  buf_add(b, "}", 1);
}

JNIEXPORT jstring JNICALL JNIFN(FFIClient, openChannel)(JNIEnv *env, jclass cls, jlong client,
                                                        jstring channel, jstring offset_token,
                                                        jobject callback, jboolean is_elastic) {
  (void)cls, (void)is_elastic;
  char *name = from_java(env, channel);
  char *token = from_java(env, offset_token);
  pthread_mutex_lock(&lock);
  client_t *c = open_client(client);
  char *err = !c ? closed_client_error(client)
              : !name || !*name ? error_json(INVALID_ARGUMENT, "channelName must not be empty")
              : !callback ? error_json(INVALID_ARGUMENT, "callback must not be null")
                          : NULL;
  if (err) {
    pthread_mutex_unlock(&lock);
    free(name), free(token);
    return to_java(env, err);
  }
  /* Reopening leaves the earlier channel of that name invalid; its buffer is dropped. */
  for (long i = 0; i < channels.n; i++) {
    channel_t *old = channels.items[i];
    if (old && old->client == client && !old->closed && !old->invalid_reason &&
        !strcmp(old->name, name)) {
      drop_batch(old);
      old->invalid_reason = strdup("the channel was reopened");
    }
  }
  channel_t *ch = calloc(1, sizeof *ch);
  ch->client = client;
  ch->name = name;
  ch->fq = channel_fq(c, name);
  ch->callback = (*env)->NewGlobalRef(env, callback);
  entry_t *e = service_upsert(ch->fq);
  if (token) {
    free(e->token);
    e->token = token;
  }
  long handle = table_add(&channels, ch);

  buf_t b = {0};
  buf_printf(&b, "{\"channelPtr\":%ld,\"channelStatus\":", handle);
  status_json(&b, ch->fq, NULL);
  end_with_closed_message(&b, "Channel", ch->fq);
  pthread_mutex_unlock(&lock);
  return ok_result(env, b.s);
}

JNIEXPORT jstring JNICALL JNIFN(FFIClient, getChannelStatusBatch)(JNIEnv *env, jclass cls,
                                                                  jlong client, jobject list) {
  (void)cls;
  if (!list) return to_java(env, error_json(INVALID_ARGUMENT, "channelNames must not be null"));
  int n = (*env)->CallIntMethod(env, list, mid_list_size);
  char **names = calloc(n + 1, sizeof(char *));
  for (int i = 0; i < n; i++) {
    jstring s = (*env)->CallObjectMethod(env, list, mid_list_get, i);
    names[i] = from_java(env, s);
    if (s) (*env)->DeleteLocalRef(env, s);
  }
  pthread_mutex_lock(&lock);
  client_t *c = open_client(client);
  buf_t b = {0};
  if (c) {
    buf_add(&b, "{\"channelStatuses\":{", 20);
    for (int i = 0, first = 1; i < n; i++) {
      if (!names[i]) continue;
      char *fq = channel_fq(c, names[i]);
      if (!first) buf_add(&b, ",", 1);
      first = 0;
      buf_json(&b, names[i]);
      buf_add(&b, ":", 1);
      status_json(&b, fq, NULL);
      free(fq);
    }
    buf_add(&b, "}}", 2);
  }
  pthread_mutex_unlock(&lock);
  for (int i = 0; i < n; i++) free(names[i]);
  free(names);
  return c ? ok_result(env, b.s) : to_java(env, closed_client_error(client));
}

/* A client's name field by offset, or a closed error. */
static jstring client_field(JNIEnv *env, jlong client, size_t offset) {
  pthread_mutex_lock(&lock);
  client_t *c = open_client(client);
  char *value = c ? strdup(*(char **)((char *)c + offset)) : NULL;
  pthread_mutex_unlock(&lock);
  return value ? string_result(env, value) : to_java(env, closed_client_error(client));
}

#define CLIENT_GETTER(java_name, field)                                                  \
  JNIEXPORT jstring JNICALL JNIFN(FFIClient, java_name)(JNIEnv * env, jclass cls,       \
                                                         jlong client) {                 \
    (void)cls;                                                                           \
    return client_field(env, client, offsetof(client_t, field));                        \
  }

CLIENT_GETTER(getClientName, name)
CLIENT_GETTER(getDBName, db)
CLIENT_GETTER(getSchemaName, schema)
CLIENT_GETTER(getPipeName, pipe)

JNIEXPORT jstring JNICALL JNIFN(FFIClient, isClientClosed)(JNIEnv *env, jclass cls,
                                                           jlong client) {
  (void)cls;
  pthread_mutex_lock(&lock);
  int closed = !open_client(client);
  pthread_mutex_unlock(&lock);
  return ok_result(env, strdup(closed ? "true" : "false"));
}

/* ---------- FFIChannel ---------- */

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, appendRows)(JNIEnv *env, jclass cls, jlong handle,
                                                        jbyteArray rows, jstring start_token,
                                                        jstring end_token, jlong num_rows,
                                                        jlong future_id) {
  (void)cls, (void)start_token, (void)num_rows;
  if (!rows) return to_java(env, error_json(INVALID_ARGUMENT, "rows must not be null"));
  jsize len = (*env)->GetArrayLength(env, rows);
  jbyte *bytes = (*env)->GetByteArrayElements(env, rows, NULL);
  char *token = from_java(env, end_token);
  char *err = NULL;
  pthread_mutex_lock(&lock);
  channel_t *ch = open_channel(handle);
  if (!ch) {
    err = closed_channel_error(handle);
  } else if (ch->invalid_reason) {
    err = error_json(INVALID_CHANNEL, "Channel %s is invalid: %s", ch->fq, ch->invalid_reason);
  } else {
    batch_t *b = &ch->batch;
    if (len && b->rows.len && b->rows.s[b->rows.len - 1] != '\n') buf_add(&b->rows, "\n", 1);
    if (len) buf_add(&b->rows, (const char *)bytes, len);
    if (token) {
      free(b->end_token);
      b->end_token = token;
      token = NULL;
    }
    if (future_id > 0) {
      if (b->nids == b->cap_ids) {
        b->cap_ids = b->cap_ids ? b->cap_ids * 2 : 16;
        b->ids = realloc(b->ids, b->cap_ids * sizeof(long long));
      }
      b->ids[b->nids++] = future_id;
    }
    if (!ch->since) ch->since = now_ms();
  }
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseByteArrayElements(env, rows, bytes, JNI_ABORT);
  free(token);
  return result_or_error(env, err);
}

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, closeChannel)(JNIEnv *env, jclass cls, jlong handle,
                                                          jboolean wait_for_flush, jint timeout) {
  (void)cls, (void)timeout;
  pthread_mutex_lock(&lock);
  channel_t *ch = open_channel(handle);
  if (ch) ch->closed = 1;
  char *fq = ch ? strdup(ch->fq) : NULL;
  pthread_mutex_unlock(&lock);
  if (!fq) return to_java(env, closed_channel_error(handle));
  if (wait_for_flush)
    free(commit_channel(env, handle));
  else
    discard_channel(env, handle,
                    error_json(CLOSED_CHANNEL, "Channel %s was closed before its rows were flushed",
                               fq));
  free(fq);
  return ok_result(env, NULL);
}

JNIEXPORT void JNICALL JNIFN(FFIChannel, destroyChannel)(JNIEnv *env, jclass cls, jlong handle) {
  (void)cls;
  pthread_mutex_lock(&lock);
  channel_t *ch = table_get(&channels, handle);
  if (ch) {
    channels.items[handle - 1] = NULL;
    (*env)->DeleteGlobalRef(env, ch->callback);
    free_batch(&ch->batch);
    free(ch->name), free(ch->fq), free(ch->invalid_reason), free(ch);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, isChannelClosed)(JNIEnv *env, jclass cls,
                                                             jlong handle) {
  (void)cls;
  pthread_mutex_lock(&lock);
  int closed = !open_channel(handle);
  pthread_mutex_unlock(&lock);
  return ok_result(env, strdup(closed ? "true" : "false"));
}

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, waitForFlush)(JNIEnv *env, jclass cls, jlong handle,
                                                          jint timeout) {
  (void)cls, (void)timeout;
  return result_or_error(env, flush_channel(env, handle));
}

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, initiateFlush)(JNIEnv *env, jclass cls,
                                                           jlong handle) {
  (void)cls;
  return result_or_error(env, flush_channel(env, handle));
}

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, invalidateChannel)(JNIEnv *env, jclass cls,
                                                               jlong handle, jstring message) {
  (void)cls;
  char *reason = from_java(env, message);
  pthread_mutex_lock(&lock);
  channel_t *ch = open_channel(handle);
  jobject callback = NULL;
  if (ch) {
    free(ch->invalid_reason);
    ch->invalid_reason = strdup(reason ? reason : "invalidated");
    drop_batch(ch);
    callback = (*env)->NewGlobalRef(env, ch->callback);
  }
  pthread_mutex_unlock(&lock);
  if (!callback) {
    free(reason);
    return to_java(env, closed_channel_error(handle));
  }
  invalidate_pending(env, callback, error_json(INVALID_CHANNEL, "%s", reason ? reason : ""));
  (*env)->DeleteGlobalRef(env, callback);
  free(reason);
  return ok_result(env, NULL);
}

JNIEXPORT jstring JNICALL JNIFN(FFIChannel, getChannelStatus)(JNIEnv *env, jclass cls,
                                                              jlong handle) {
  (void)cls;
  buf_t b = {0};
  pthread_mutex_lock(&lock);
  channel_t *ch = open_channel(handle);
  if (ch) status_json(&b, ch->fq, ch->invalid_reason);
  pthread_mutex_unlock(&lock);
  return ch ? ok_result(env, b.s) : to_java(env, closed_channel_error(handle));
}

/* A channel's name by kind, or a closed error. */
enum { CH_NAME, CH_DB, CH_SCHEMA, CH_PIPE, CH_FQ_PIPE, CH_FQ };

static jstring channel_field(JNIEnv *env, jlong handle, int kind) {
  pthread_mutex_lock(&lock);
  channel_t *ch = open_channel(handle);
  char *value = NULL;
  if (ch) {
    client_t *c = table_get(&clients, ch->client);
    const char *fields[] = {ch->name, c->db, c->schema, c->pipe, c->fq_pipe, ch->fq};
    value = strdup(fields[kind]);
  }
  pthread_mutex_unlock(&lock);
  return value ? string_result(env, value) : to_java(env, closed_channel_error(handle));
}

#define CHANNEL_GETTER(java_name, kind)                                                  \
  JNIEXPORT jstring JNICALL JNIFN(FFIChannel, java_name)(JNIEnv * env, jclass cls,      \
                                                          jlong handle) {                \
    (void)cls;                                                                           \
    return channel_field(env, handle, kind);                                             \
  }

CHANNEL_GETTER(getChannelName, CH_NAME)
CHANNEL_GETTER(getDBName, CH_DB)
CHANNEL_GETTER(getSchemaName, CH_SCHEMA)
CHANNEL_GETTER(getPipeName, CH_PIPE)
CHANNEL_GETTER(getFullyQualifiedPipeName, CH_FQ_PIPE)
CHANNEL_GETTER(getFullyQualifiedChannelName, CH_FQ)
