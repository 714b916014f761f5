/* Stand-in for the SDK's road-plan native library (libarroadplan_android): the native methods of
 * com.renrinix.arsdk.arroadplan.ARRoadPlanManager that the Java side calls. A handle (jlong) is
 * the address of a script tree held here; the tree is read from and written to JSON (json-c):
 *   {"product": "902", "uuid": "...", "name": "...", "version": 1, "lastModified": 1700000000,
 *    "description": "", "instructions": [{"type": "straight", "comment": "", "distance": 1.5,
 *    "maxSpeed": 1}, {"type": "posture", "comment": "", "posture": "kicker"}, ...]}
 * TYPES below names each instruction type (in the order of ARROADPLAN_Instruction_ENUM) and its
 * arguments; enum arguments are written by name (orders of the ARROADPLAN_*Arg_ENUM enums).
 * Text that is not a JSON object with an "instructions" array gives no tree (handle 0). An
 * instruction of an unknown type, or lacking one of its arguments or with one of the wrong kind,
 * is kept with the type T_MAX, which the Java side skips. A tree is freed by nativeDelete, which the
 * Java side calls before it builds the next one and when it is collected. */
#include <jni.h>
#include <json-c/json.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { T_STRAIGHT, T_ARC, T_QUICKTURN, T_MOVE, T_WAIT, T_POSTURE, T_JUMP, T_ANIMATION, T_LEDRED,
       T_LEDGREEN, T_TAKEPICTURE, T_RECORD, T_CALL, T_COMMENT, T_MAX };

typedef struct { int type; char *comment; double d[3]; int i[2]; char *s; } inst_t;
typedef struct { char *product, *uuid, *name, *description; int version, lastModified, count; inst_t *insts; } script_t;

static const char *POSTURES[] = { "jumper", "kicker", "standing", NULL };
static const char *JUMPS[] = { "high", "long", "kick", "load", "stop", NULL };
static const char *ANIMS[] = { "metronome", "ondulation", "slalom", "slowShake", "spin", "spinJump",
                               "spinPosture", "spiral", "stop", "tap", NULL };
static const char *SIDES[] = { "both", "left", "right", NULL };

/* An argument: its key, where it is kept (D: d[slot], I: i[slot], S: s) and an enum's names. */
typedef struct { const char *key; char kind; int slot; const char **names; } arg_t;
typedef struct { const char *name; arg_t args[3]; } type_t;

static const type_t TYPES[T_MAX] = {
    [T_STRAIGHT] = { "straight", { { "distance", 'D', 0 }, { "maxSpeed", 'D', 1 } } },
    [T_ARC] = { "arc", { { "maxSpeed", 'D', 0 }, { "angle", 'D', 1 }, { "radius", 'D', 2 } } },
    [T_QUICKTURN] = { "quickTurn", { { "angle", 'D', 0 } } },
    [T_MOVE] = { "move", { { "speed", 'D', 0 }, { "angularSpeed", 'D', 1 } } },
    [T_WAIT] = { "wait", { { "duration", 'D', 0 } } },
    [T_POSTURE] = { "posture", { { "posture", 'I', 0, POSTURES } } },
    [T_JUMP] = { "jump", { { "jump", 'I', 0, JUMPS } } },
    [T_ANIMATION] = { "animation", { { "animation", 'I', 0, ANIMS } } },
    [T_LEDRED] = { "redLed", { { "side", 'I', 0, SIDES }, { "lit", 'I', 1 } } },
    [T_LEDGREEN] = { "greenLed", { { "side", 'I', 0, SIDES }, { "lit", 'I', 1 } } },
    [T_TAKEPICTURE] = { "takePicture" },
    [T_RECORD] = { "record", { { "enabled", 'I', 0 } } },
    [T_CALL] = { "call", { { "uuid", 'S', 0 } } },
    [T_COMMENT] = { "comment" },
};

static script_t *tree(jlong h) { return (script_t *) (intptr_t) h; }

static inst_t *at(jlong h, jint i)
{
    script_t *s = tree(h);
    return (s != NULL && i >= 0 && i < s->count) ? &s->insts[i] : NULL;
}

static void resize(script_t *s, int n)
{
    if (n < 0) n = 0;
    s->insts = realloc(s->insts, (n ? n : 1) * sizeof(inst_t));
    if (n > s->count) memset(s->insts + s->count, 0, (n - s->count) * sizeof(inst_t));
    s->count = n;
}

static void set_str(JNIEnv *env, char **field, jstring js)
{
    free(*field);
    *field = NULL;
    if (js != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, js, NULL);
        *field = strdup(c);
        (*env)->ReleaseStringUTFChars(env, js, c);
    }
}

static char *json_str(json_object *o, const char *key)
{
    json_object *v;
    return (json_object_object_get_ex(o, key, &v) && json_object_is_type(v, json_type_string)) ? strdup(json_object_get_string(v)) : NULL;
}

static int json_int(json_object *o, const char *key)
{
    json_object *v;
    return json_object_object_get_ex(o, key, &v) ? json_object_get_int(v) : 0;
}

/* Reads one instruction; its type stays T_MAX when it is not a known, complete instruction. */
static void read_inst(json_object *o, inst_t *in)
{
    in->type = T_MAX;
    char *name = json_object_is_type(o, json_type_object) ? json_str(o, "type") : NULL;
    int t = 0;
    while (name != NULL && t < T_MAX && strcmp(name, TYPES[t].name) != 0) t++;
    int known = name != NULL && t < T_MAX;
    free(name);
    if (!known) return;
    for (const arg_t *a = TYPES[t].args; a < TYPES[t].args + 3 && a->key != NULL; a++) {
        json_object *v;
        if (!json_object_object_get_ex(o, a->key, &v)) return;
        if (a->kind == 'D' && (json_object_is_type(v, json_type_double) || json_object_is_type(v, json_type_int))) {
            in->d[a->slot] = json_object_get_double(v);
        } else if (a->kind == 'I' && a->names == NULL && json_object_is_type(v, json_type_int)) {
            in->i[a->slot] = json_object_get_int(v);
        } else if (a->kind == 'I' && a->names != NULL && json_object_is_type(v, json_type_string)) {
            int n = 0;
            while (a->names[n] != NULL && strcmp(a->names[n], json_object_get_string(v)) != 0) n++;
            if (a->names[n] == NULL) return;
            in->i[a->slot] = n;
        } else if (a->kind == 'S' && json_object_is_type(v, json_type_string)) {
            in->s = strdup(json_object_get_string(v));
        } else {
            return;
        }
    }
    in->comment = json_str(o, "comment");
    in->type = t;
}

static jlong build(json_object *root)
{
    json_object *list;
    if (root == NULL || !json_object_is_type(root, json_type_object)
        || !json_object_object_get_ex(root, "instructions", &list) || !json_object_is_type(list, json_type_array)) {
        json_object_put(root);
        return 0;
    }
    script_t *s = calloc(1, sizeof(script_t));
    s->product = json_str(root, "product");
    s->uuid = json_str(root, "uuid");
    s->name = json_str(root, "name");
    s->description = json_str(root, "description");
    s->version = json_int(root, "version");
    s->lastModified = json_int(root, "lastModified");
    resize(s, (int) json_object_array_length(list));
    for (int i = 0; i < s->count; i++) {
        read_inst(json_object_array_get_idx(list, i), &s->insts[i]);
    }
    json_object_put(root);
    return (jlong) (intptr_t) s;
}

static void put_str(json_object *o, const char *key, const char *value)
{
    json_object_object_add(o, key, json_object_new_string(value != NULL ? value : ""));
}

#define J(name) JNICALL Java_com_renrinix_arsdk_arroadplan_ARRoadPlanManager_##name

JNIEXPORT jlong J(nativeBuildFromFileJSSTree)(JNIEnv *env, jobject self, jstring path)
{
    if (path == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, path, NULL);
    json_object *root = json_object_from_file(c);
    (*env)->ReleaseStringUTFChars(env, path, c);
    return build(root);
}

JNIEXPORT jlong J(nativeBuildFromBufferJSSTree)(JNIEnv *env, jobject self, jstring buffer)
{
    if (buffer == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, buffer, NULL);
    json_object *root = json_tokener_parse(c);
    (*env)->ReleaseStringUTFChars(env, buffer, c);
    return build(root);
}

JNIEXPORT jstring J(nativeSaveJSSTreeToBuffer)(JNIEnv *env, jobject self, jlong h)
{
    script_t *s = tree(h);
    if (s == NULL) return NULL;
    json_object *root = json_object_new_object(), *list = json_object_new_array();
    put_str(root, "product", s->product);
    put_str(root, "uuid", s->uuid);
    put_str(root, "name", s->name);
    json_object_object_add(root, "version", json_object_new_int(s->version));
    json_object_object_add(root, "lastModified", json_object_new_int(s->lastModified));
    put_str(root, "description", s->description);
    for (int i = 0; i < s->count; i++) {
        inst_t *in = &s->insts[i];
        if (in->type < 0 || in->type >= T_MAX) continue;
        json_object *o = json_object_new_object();
        put_str(o, "type", TYPES[in->type].name);
        put_str(o, "comment", in->comment);
        for (const arg_t *a = TYPES[in->type].args; a < TYPES[in->type].args + 3 && a->key != NULL; a++) {
            int n = in->i[a->slot], known = 0;
            while (a->names != NULL && a->names[known] != NULL) known++;
            if (a->kind == 'D') json_object_object_add(o, a->key, json_object_new_double(in->d[a->slot]));
            else if (a->kind == 'S') put_str(o, a->key, in->s);
            else if (a->names != NULL && n >= 0 && n < known) put_str(o, a->key, a->names[n]);
            else json_object_object_add(o, a->key, json_object_new_int(n));
        }
        json_object_array_add(list, o);
    }
    json_object_object_add(root, "instructions", list);
    jstring out = (*env)->NewStringUTF(env, json_object_to_json_string_ext(root, JSON_C_TO_STRING_PRETTY | JSON_C_TO_STRING_NOSLASHESCAPE));
    json_object_put(root);
    return out;
}

JNIEXPORT void J(nativeDelete)(JNIEnv *env, jobject self, jlong h)
{
    script_t *s = tree(h);
    if (s == NULL) return;
    for (int i = 0; i < s->count; i++) {
        free(s->insts[i].comment);
        free(s->insts[i].s);
    }
    free(s->insts);
    free(s->product);
    free(s->uuid);
    free(s->name);
    free(s->description);
    free(s);
}

JNIEXPORT jlong J(nativeAllocateMemory)(JNIEnv *env, jobject self, jint n)
{
    script_t *s = calloc(1, sizeof(script_t));
    resize(s, n);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void J(nativeSetProduct)(JNIEnv *env, jobject self, jlong h, jstring v) { if (tree(h)) set_str(env, &tree(h)->product, v); }
JNIEXPORT void J(nativeSetUuid)(JNIEnv *env, jobject self, jlong h, jstring v) { if (tree(h)) set_str(env, &tree(h)->uuid, v); }
JNIEXPORT void J(nativeSetName)(JNIEnv *env, jobject self, jlong h, jstring v) { if (tree(h)) set_str(env, &tree(h)->name, v); }
JNIEXPORT void J(nativeSetDescription)(JNIEnv *env, jobject self, jlong h, jstring v) { if (tree(h)) set_str(env, &tree(h)->description, v); }
JNIEXPORT void J(nativeSetVersion)(JNIEnv *env, jobject self, jlong h, jint v) { if (tree(h)) tree(h)->version = v; }
JNIEXPORT void J(nativeSetLastModified)(JNIEnv *env, jobject self, jlong h, jint v) { if (tree(h)) tree(h)->lastModified = v; }
JNIEXPORT void J(nativeSetNumberOfInstructions)(JNIEnv *env, jobject self, jlong h, jint n) { if (tree(h)) resize(tree(h), n); }
JNIEXPORT jint J(nativeGetNumberOfInstructions)(JNIEnv *env, jobject self, jlong h) { return tree(h) ? tree(h)->count : 0; }
JNIEXPORT jint J(nativeGetTypeOfInstructions)(JNIEnv *env, jobject self, jlong h, jint i) { return at(h, i) ? at(h, i)->type : T_MAX; }
JNIEXPORT void J(nativeSetTypeOfInstructions)(JNIEnv *env, jobject self, jlong h, jint i, jint t) { if (at(h, i)) at(h, i)->type = t; }
JNIEXPORT void J(nativeSetComment)(JNIEnv *env, jobject self, jlong h, jint i, jstring v) { if (at(h, i)) set_str(env, &at(h, i)->comment, v); }

static jdoubleArray doubles(JNIEnv *env, jlong h, jint i, int n)
{
    jdoubleArray out = (*env)->NewDoubleArray(env, n);
    if (at(h, i)) (*env)->SetDoubleArrayRegion(env, out, 0, n, at(h, i)->d);
    return out;
}

static jintArray ints(JNIEnv *env, jlong h, jint i)
{
    jintArray out = (*env)->NewIntArray(env, 2);
    if (at(h, i)) (*env)->SetIntArrayRegion(env, out, 0, 2, at(h, i)->i);
    return out;
}

static void set_d(jlong h, jint i, double a, double b, double c)
{
    if (at(h, i)) { at(h, i)->d[0] = a; at(h, i)->d[1] = b; at(h, i)->d[2] = c; }
}

static void set_i(jlong h, jint i, int a, int b)
{
    if (at(h, i)) { at(h, i)->i[0] = a; at(h, i)->i[1] = b; }
}

#define ARGS JNIEnv *env, jobject self, jlong h, jint i
JNIEXPORT jdoubleArray J(nativeGet2DoublesArgsMove)(ARGS) { return doubles(env, h, i, 2); }
JNIEXPORT void J(nativeSet2DoublesArgsMove)(ARGS, jdouble a, jdouble b) { set_d(h, i, a, b, 0); }
JNIEXPORT jdoubleArray J(nativeGet3DoublesArgsArc)(ARGS) { return doubles(env, h, i, 3); }
JNIEXPORT void J(nativeSet3DoublesArgsArc)(ARGS, jdouble a, jdouble b, jdouble c) { set_d(h, i, a, b, c); }
JNIEXPORT jdoubleArray J(nativeGet2DoublesArgsStraight)(ARGS) { return doubles(env, h, i, 2); }
JNIEXPORT void J(nativeSet2DoublesArgsStraight)(ARGS, jdouble a, jdouble b) { set_d(h, i, a, b, 0); }
JNIEXPORT jdouble J(nativeGetDoubleArgQuickTurn)(ARGS) { return at(h, i) ? at(h, i)->d[0] : 0; }
JNIEXPORT void J(nativeSetDoubleArgQuickTurn)(ARGS, jdouble a) { set_d(h, i, a, 0, 0); }
JNIEXPORT jdouble J(nativeGetDoubleArgWait)(ARGS) { return at(h, i) ? at(h, i)->d[0] : 0; }
JNIEXPORT void J(nativeSetDoubleArgWait)(ARGS, jdouble a) { set_d(h, i, a, 0, 0); }
JNIEXPORT jintArray J(nativeGet2IntsArgsRedLed)(ARGS) { return ints(env, h, i); }
JNIEXPORT void J(nativeSet2IntsArgsRedLed)(ARGS, jint side, jint lit) { set_i(h, i, side, lit); }
JNIEXPORT jintArray J(nativeGet2IntsArgsGreenLed)(ARGS) { return ints(env, h, i); }
JNIEXPORT void J(nativeSet2IntsArgsGreenLed)(ARGS, jint side, jint lit) { set_i(h, i, side, lit); }
JNIEXPORT jint J(nativeGetIntArgPosture)(ARGS) { return at(h, i) ? at(h, i)->i[0] : 0; }
JNIEXPORT void J(nativeSetIntArgPosture)(ARGS, jint a) { set_i(h, i, a, 0); }
JNIEXPORT jint J(nativeGetIntArgJump)(ARGS) { return at(h, i) ? at(h, i)->i[0] : 0; }
JNIEXPORT void J(nativeSetIntArgJump)(ARGS, jint a) { set_i(h, i, a, 0); }
JNIEXPORT jint J(nativeGetIntArgAnimation)(ARGS) { return at(h, i) ? at(h, i)->i[0] : 0; }
JNIEXPORT void J(nativeSetIntArgAnimation)(ARGS, jint a) { set_i(h, i, a, 0); }
JNIEXPORT jint J(nativeGetIntArgRecord)(ARGS) { return at(h, i) ? at(h, i)->i[0] : 0; }
JNIEXPORT void J(nativeSetIntArgRecord)(ARGS, jint a) { set_i(h, i, a, 0); }
JNIEXPORT jstring J(nativeGetStringArgsCall)(ARGS) { return (*env)->NewStringUTF(env, at(h, i) && at(h, i)->s ? at(h, i)->s : ""); }
JNIEXPORT void J(nativeSetStringArgsCall)(ARGS, jstring uuid) { if (at(h, i)) set_str(env, &at(h, i)->s, uuid); }
