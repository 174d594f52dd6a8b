/* Stand-in for the Windows library behind the native methods of WebVpnRegKey,
 * WebVpnRegKeyEnumeration and WebVpnRegKeyNameEnumeration: the Windows registry
 * is not on these machines. Its registry is a folder, named by the environment
 * variable WEBVPN_REGISTRY ("registry" in the working directory when unset):
 * one folder per root key (HKEY_CURRENT_USER, ...), one per key of the path,
 * and one file per value, whose first line is its type: REG_SZ (String),
 * REG_DWORD (Integer) or REG_BINARY (byte[]), then its data.
 * The Maven build makes target/libWebVpnRegKey.so of it.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define VERSION 6
#define EXCEPTION "WebVpnRegKeyException"

static const char *registry(void)
{
	const char *dir = getenv("WEBVPN_REGISTRY");
	return dir != NULL && *dir ? dir : "registry";
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);
	if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

static const char *rootName(jint root)
{
	switch ((unsigned int)root) {
	case 0x80000000: return "HKEY_CLASSES_ROOT";
	case 0x80000001: return "HKEY_CURRENT_USER";
	case 0x80000002: return "HKEY_LOCAL_MACHINE";
	case 0x80000003: return "HKEY_USERS";
	case 0x80000005: return "HKEY_CURRENT_CONFIG";
	case 0x80000006: return "HKEY_DYN_DATA";
	}
	return NULL;
}

/* the folder of the key that obj's fields root and path name; 0 with an exception when the root is unknown */
static int keyFolder(JNIEnv *env, jobject obj, char *buf, size_t size)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jint root = (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, "root", "I"));
	jstring path = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, "path", "Ljava/lang/String;"));
	const char *name = rootName(root);
	if (name == NULL) {
		throwNew(env, EXCEPTION, "Unknown root");
		return 0;
	}
	int n = snprintf(buf, size, "%s/%s", registry(), name);
	if (path != NULL) {
		const char *p = (*env)->GetStringUTFChars(env, path, NULL);
		char *c = buf + n;
		snprintf(c, size - n, "/%s", p);
		(*env)->ReleaseStringUTFChars(env, path, p);
		for (; *c; c++)
			if (*c == '\\') *c = '/';
	}
	return 1;
}

static int valueFile(JNIEnv *env, jobject obj, jstring key, char *buf, size_t size)
{
	if (!keyFolder(env, obj, buf, size))
		return 0;
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	size_t n = strlen(buf);
	snprintf(buf + n, size - n, "/%s", k);
	(*env)->ReleaseStringUTFChars(env, key, k);
	return 1;
}

static void makeFolders(char *path)
{
	for (char *c = path + 1; ; c++) {
		if (*c == '/' || *c == '\0') {
			char end = *c;
			*c = '\0';
			mkdir(path, 0755);
			*c = end;
			if (end == '\0') break;
		}
	}
}

JNIEXPORT jobject JNICALL Java_WebVpnRegKey_getValue(JNIEnv *env, jobject obj, jstring key)
{
	char file[PATH_MAX];
	if (!valueFile(env, obj, key, file, sizeof file))
		return NULL;
	FILE *f = fopen(file, "rb");
	if (f == NULL) {
		throwNew(env, EXCEPTION, "No such key or value");
		return NULL;
	}
	fseek(f, 0, SEEK_END);
	long size = ftell(f);
	rewind(f);
	char *buf = malloc(size + 1);
	size = fread(buf, 1, size, f);
	buf[size] = '\0';
	fclose(f);

	jobject result = NULL;
	char *data = strchr(buf, '\n');
	if (data == NULL) {
		throwNew(env, EXCEPTION, "Unknown type");
	} else {
		*data++ = '\0';
		if (strcmp(buf, "REG_SZ") == 0) {
			result = (*env)->NewStringUTF(env, data);
		} else if (strcmp(buf, "REG_DWORD") == 0) {
			jclass integer = (*env)->FindClass(env, "java/lang/Integer");
			jmethodID valueOf = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
			result = (*env)->CallStaticObjectMethod(env, integer, valueOf, (jint)strtol(data, NULL, 10));
		} else if (strcmp(buf, "REG_BINARY") == 0) {
			jsize len = (jsize)(size - (data - buf));
			result = (*env)->NewByteArray(env, len);
			(*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *)data);
		} else {
			throwNew(env, EXCEPTION, "Unknown type");
		}
	}
	free(buf);
	return result;
}

JNIEXPORT void JNICALL Java_WebVpnRegKey_setValue(JNIEnv *env, jobject obj, jstring key, jobject data)
{
	const char *type;
	if (data != NULL && (*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "java/lang/String")))
		type = "REG_SZ";
	else if (data != NULL && (*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "java/lang/Integer")))
		type = "REG_DWORD";
	else if (data != NULL && (*env)->IsInstanceOf(env, data, (*env)->FindClass(env, "[B")))
		type = "REG_BINARY";
	else {
		throwNew(env, EXCEPTION, "Unknown type");
		return;
	}

	char file[PATH_MAX];
	if (!keyFolder(env, obj, file, sizeof file))
		return;
	makeFolders(file);
	valueFile(env, obj, key, file, sizeof file);
	FILE *f = fopen(file, "wb");
	if (f == NULL) {
		throwNew(env, EXCEPTION, strerror(errno));
		return;
	}
	fprintf(f, "%s\n", type);
	if (type[4] == 'S') {
		const char *s = (*env)->GetStringUTFChars(env, data, NULL);
		fputs(s, f);
		(*env)->ReleaseStringUTFChars(env, data, s);
	} else if (type[4] == 'D') {
		jmethodID intValue = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, data), "intValue", "()I");
		fprintf(f, "%d", (int)(*env)->CallIntMethod(env, data, intValue));
	} else {
		jsize len = (*env)->GetArrayLength(env, data);
		jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
		fwrite(bytes, 1, len, f);
		(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	}
	fclose(f);
}

JNIEXPORT void JNICALL Java_WebVpnRegKey_removeValue(JNIEnv *env, jobject obj, jstring key)
{
	char file[PATH_MAX];
	if (valueFile(env, obj, key, file, sizeof file) && unlink(file) != 0)
		throwNew(env, EXCEPTION, "No such key or value");
}

JNIEXPORT jint JNICALL Java_WebVpnRegKey_getVersion(JNIEnv *env, jobject obj)
{
	return VERSION;
}

JNIEXPORT jstring JNICALL Java_WebVpnRegKey_getWinDir(JNIEnv *env, jclass cls)
{
	char dir[PATH_MAX];
	snprintf(dir, sizeof dir, "%s/WINDOWS", registry());
	return (*env)->NewStringUTF(env, dir);
}

JNIEXPORT jstring JNICALL Java_WebVpnRegKey_getSysDir(JNIEnv *env, jclass cls)
{
	char dir[PATH_MAX];
	snprintf(dir, sizeof dir, "%s/WINDOWS/system32", registry());
	return (*env)->NewStringUTF(env, dir);
}

JNIEXPORT void JNICALL Java_WebVpnRegKey_notifyMSIE(JNIEnv *env, jobject obj)
{
	printf("WebVpnRegKey: notifyMSIE: no Internet Explorer here to tell of the new settings\n");
	fflush(stdout);
}

/* counts the subkeys (folders) or the values (files) of obj's key, in sorted order,
 * and copies the name of the one at index; -1 with an exception when the root is unknown */
static int entries(JNIEnv *env, jobject obj, int folders, int index, char *name, size_t size)
{
	char dir[PATH_MAX], child[PATH_MAX];
	struct dirent **list;
	struct stat st;
	if (!keyFolder(env, obj, dir, sizeof dir))
		return -1;
	int n = scandir(dir, &list, NULL, alphasort), count = 0;
	for (int i = 0; i < n; i++) {
		snprintf(child, sizeof child, "%s/%s", dir, list[i]->d_name);
		if (strcmp(list[i]->d_name, ".") && strcmp(list[i]->d_name, "..") && stat(child, &st) == 0 && !S_ISDIR(st.st_mode) == !folders) {
			if (count == index)
				snprintf(name, size, "%s", list[i]->d_name);
			count++;
		}
		free(list[i]);
	}
	if (n >= 0)
		free(list);
	return count;
}

/* the enumeration keeps its place in its own fields: index (-1 before the first call) and count */
static jboolean hasMore(JNIEnv *env, jobject obj, int folders)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID index = (*env)->GetFieldID(env, cls, "index", "I");
	jfieldID count = (*env)->GetFieldID(env, cls, "count", "I");
	if ((*env)->GetIntField(env, obj, index) == -1) {
		int n = entries(env, obj, folders, -1, NULL, 0);
		if (n < 0)
			return JNI_FALSE;
		(*env)->SetIntField(env, obj, count, n);
		(*env)->SetIntField(env, obj, index, 0);
	}
	return (*env)->GetIntField(env, obj, index) < (*env)->GetIntField(env, obj, count);
}

static jobject next(JNIEnv *env, jobject obj, int folders)
{
	char name[NAME_MAX + 1];
	jfieldID index = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "index", "I");
	if (!hasMore(env, obj, folders)) {
		if (!(*env)->ExceptionCheck(env))
			throwNew(env, "java/util/NoSuchElementException", "No more elements");
		return NULL;
	}
	int i = (*env)->GetIntField(env, obj, index);
	if (entries(env, obj, folders, i, name, sizeof name) <= i) {
		throwNew(env, "java/util/NoSuchElementException", "The key has changed");
		return NULL;
	}
	(*env)->SetIntField(env, obj, index, i + 1);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jboolean JNICALL Java_WebVpnRegKeyEnumeration_hasMoreElements(JNIEnv *env, jobject obj)
{
	return hasMore(env, obj, 1);
}

JNIEXPORT jobject JNICALL Java_WebVpnRegKeyEnumeration_nextElement(JNIEnv *env, jobject obj)
{
	return next(env, obj, 1);
}

JNIEXPORT jboolean JNICALL Java_WebVpnRegKeyNameEnumeration_hasMoreElements(JNIEnv *env, jobject obj)
{
	return hasMore(env, obj, 0);
}

JNIEXPORT jobject JNICALL Java_WebVpnRegKeyNameEnumeration_nextElement(JNIEnv *env, jobject obj)
{
	return next(env, obj, 0);
}
