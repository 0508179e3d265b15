/*
 * Stand-in for the Windows print-queue library that WinPrintManager loads (lib/LexQueues.dll on
 * Windows): not the real thing. These machines have no Windows print spooler and no Windows print
 * servers, so this library keeps its own list in memory: one domain, WORKGROUP, with two print
 * servers, an account on each (user "administrator", password "printers") and their print queues.
 * It answers only the native methods the remove-print-queues wizard calls: LoginUser, EnumDomains,
 * EnumServers, EnumPrinters and RemovePrinters, which takes the queues out of the list. Built by
 * the build (pom.xml) with gcc into lib/, the folder WinPrintManager loads it from.
 */
#include <jni.h>
#include <string.h>
#include <strings.h>

#define MAX_QUEUES 8

struct server {
    const char *name;
    const char *user;
    const char *password;
    const char *queues[MAX_QUEUES];     /* NULL where a queue was removed or none is */
};

static struct server servers[] = {
    { "PRINTSRV1", "administrator", "printers", { "Laser-Floor1", "Laser-Floor2", "Color-Lobby" } },
    { "PRINTSRV2", "administrator", "printers", { "Accounting", "Mailroom" } },
};

#define SERVERS ((int)(sizeof(servers) / sizeof(servers[0])))
#define PACKAGE "com/dranotia/clientui/device/printerqueue/"

/* The server of that name, with or without its leading backslashes, case ignored; or NULL. */
static struct server *find(JNIEnv *env, jstring name) {
    struct server *found = NULL;
    const char *text;
    int i;
    if (name == NULL)
        return NULL;
    text = (*env)->GetStringUTFChars(env, name, NULL);
    for (i = 0; i < SERVERS && found == NULL; i++)
        if (strcasecmp(text + strspn(text, "\\"), servers[i].name) == 0)
            found = &servers[i];
    (*env)->ReleaseStringUTFChars(env, name, text);
    return found;
}

/* Throws WinPrintException(method, code, message), as the spooler's failures come. */
static void fail(JNIEnv *env, const char *method, int code, const char *message) {
    jclass type = (*env)->FindClass(env, PACKAGE "WinPrintException");
    jmethodID init = (*env)->GetMethodID(env, type, "<init>", "(Ljava/lang/String;ILjava/lang/String;)V");
    jobject e = (*env)->NewObject(env, type, init, (*env)->NewStringUTF(env, method), (jint)code,
                                  (*env)->NewStringUTF(env, message));
    (*env)->Throw(env, (jthrowable)e);
}

static jobject newObject(JNIEnv *env, const char *className) {
    jclass type = (*env)->FindClass(env, className);
    return (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
}

static void add(JNIEnv *env, jobject list, jobject item) {
    jclass type = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, type, "add", "(Ljava/lang/Object;)Z"), item);
}

/* A HashMap holding one entry key=value. */
static jobject entry(JNIEnv *env, const char *key, const char *value) {
    jobject map = newObject(env, "java/util/HashMap");
    jclass type = (*env)->GetObjectClass(env, map);
    (*env)->CallObjectMethod(env, map,
        (*env)->GetMethodID(env, type, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"),
        (*env)->NewStringUTF(env, key), (*env)->NewStringUTF(env, value));
    return map;
}

/* map.get(key) as a String, or NULL. */
static jstring get(JNIEnv *env, jobject map, const char *key) {
    jclass type = (*env)->FindClass(env, "java/util/Map");
    return (jstring)(*env)->CallObjectMethod(env, map,
        (*env)->GetMethodID(env, type, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), (*env)->NewStringUTF(env, key));
}

static int same(JNIEnv *env, jstring given, const char *expected) {
    const char *text;
    int equal;
    if (given == NULL)
        return 0;
    text = (*env)->GetStringUTFChars(env, given, NULL);
    equal = strcmp(text, expected) == 0;
    (*env)->ReleaseStringUTFChars(env, given, text);
    return equal;
}

/* LoginUser(user, password, domain): whether the server named by domain has that account. */
JNIEXPORT jboolean JNICALL Java_com_dranotia_clientui_device_printerqueue_WinPrintManager_LoginUser(
        JNIEnv *env, jclass cls, jstring user, jstring password, jstring domain) {
    struct server *s = find(env, domain);
    if (s == NULL) {
        fail(env, "LoginUser", 53, "The network path was not found.");
        return JNI_FALSE;
    }
    return (same(env, user, s->user) && same(env, password, s->password)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_com_dranotia_clientui_device_printerqueue_WinPrintManager_EnumDomains(
        JNIEnv *env, jclass cls) {
    jobjectArray domains = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, domains, 0, (*env)->NewStringUTF(env, "WORKGROUP"));
    return domains;
}

/* The servers of a domain, each a map {server: name}. */
JNIEXPORT jobject JNICALL Java_com_dranotia_clientui_device_printerqueue_WinPrintManager_EnumServers(
        JNIEnv *env, jclass cls, jstring domain) {
    jobject list = newObject(env, "java/util/ArrayList");
    int i;
    if (!same(env, domain, "WORKGROUP")) {
        fail(env, "EnumServers", 1355, "The specified domain either does not exist or could not be contacted.");
        return NULL;
    }
    for (i = 0; i < SERVERS; i++)
        add(env, list, entry(env, "server", servers[i].name));
    return list;
}

/* The queues of a server ("\\SERVER"), each a map {printerName: "\\SERVER\queue"}. */
JNIEXPORT jobject JNICALL Java_com_dranotia_clientui_device_printerqueue_WinPrintManager_EnumPrinters(
        JNIEnv *env, jclass cls, jstring computer) {
    struct server *s = find(env, computer);
    jobject list;
    char name[256];
    int i;
    if (s == NULL) {
        fail(env, "EnumPrinters", 1722, "The RPC server is unavailable.");
        return NULL;
    }
    list = newObject(env, "java/util/ArrayList");
    for (i = 0; i < MAX_QUEUES; i++) {
        if (s->queues[i] != NULL) {
            strcpy(name, "\\\\");
            strcat(strcat(strcat(name, s->name), "\\"), s->queues[i]);
            add(env, list, entry(env, "printerName", name));
        }
    }
    return list;
}

/*
 * RemovePrinters([{server, printerName, userID, password}]): removes each queue whose server
 * account matches; returns the maps of the queues it could not remove.
 */
JNIEXPORT jobject JNICALL Java_com_dranotia_clientui_device_printerqueue_WinPrintManager_RemovePrinters(
        JNIEnv *env, jclass cls, jobject printers) {
    jclass listType = (*env)->FindClass(env, "java/util/List");
    jint count = (*env)->CallIntMethod(env, printers, (*env)->GetMethodID(env, listType, "size", "()I"));
    jmethodID at = (*env)->GetMethodID(env, listType, "get", "(I)Ljava/lang/Object;");
    jobject failed = newObject(env, "java/util/ArrayList");
    jint n;
    int i;
    for (n = 0; n < count; n++) {
        jobject printer = (*env)->CallObjectMethod(env, printers, at, n);
        struct server *s = find(env, get(env, printer, "server"));
        int removed = 0;
        if (s != NULL && same(env, get(env, printer, "userID"), s->user) && same(env, get(env, printer, "password"), s->password))
            for (i = 0; i < MAX_QUEUES && !removed; i++)
                if (s->queues[i] != NULL && same(env, get(env, printer, "printerName"), s->queues[i])) {
                    s->queues[i] = NULL;
                    removed = 1;
                }
        if (!removed)
            add(env, failed, printer);
    }
    return failed;
}
