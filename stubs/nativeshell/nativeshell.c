/*
 * Stand-in for the game's 3-D engine (Irrlicht, libnativeshell.so), written for this project.
 * It implements the native methods of start/MainBtf, draws nothing, and answers the Java side
 * as the engine did:
 *  - a scene set with nativeActivityStatus(s) (drawn again, even after (6, 1)) or redrawn with
 *    nativeSendIntAction(6, 0) is announced with MainBtf.nativeShow3D(s) at the next nativeGLDraw
 *    (not while (6, 1) hides it);
 *  - play (scene 1) holds the butterflies of nativeSendIntArray(1, ...); the controls of the
 *    play screen, on the finger's release (x, y against the width w and height h of nativeResize):
 *      x >= 0.85 w and y <  h/3      photo: writes a blank screenshot at GameDes.SHOT_PIC, then
 *                                    MainBtf.nativePhoto()
 *      x >= 0.85 w and y <  2h/3     collection: MainBtf.nativeGo2Card()
 *      x >= 0.85 w, lower third      album: MainBtf.nativePhotoShare()
 *      anywhere else                 catches the next butterfly held: MainBtf.vibrator(id); some
 *                                    frames after the last one it sets MainBtf.isBtfClear
 *  - card (scene 2): a flip, nativeSendIntAction2params(4, id, dir), is answered with
 *    nativeBackIntAction(10, id); nativeRequestPhoto() writes the screenshot, then nativePhoto();
 *  - book (scene 4): opening it reads star.dat (nativeBackIntAction(8, 0)); a tap on the closed
 *    book opens the contents (2); taps (y in tenths of h): the tab strip y < 0.1 h, by quarters of
 *    the width: cover (1), contents (2), stars (4), search (5); in the contents (three pages, four
 *    families each, the page kept until the book opens again) a row of 0.2 h..0.8 h opens the
 *    family's first page (3, id); on a page or in the starred list a row of 0.15 h..0.85 h (three
 *    species) adds (7, id) or removes (6, id) its star, kept in GameDes.STAR_PATH one id a line (a
 *    starred page left empty turns back a page, as GameBook does); page turns come as
 *    nativeSendIntAction(1, 1|3), the search view's tabs as (2, 1|2|4) and its result as (3, id).
 * One back action is delivered a frame (MainBtf keeps one). What it receives is logged with
 * android.util.Log under the tag "nativeshell" (an action repeated at once is not).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_BTF 64
#define MAX_STARS 2048
#define FAMILY_SIZE 136
#define SPECIES 1632

static jclass mainCls, desCls, logCls;
static jmethodID midShow3D, midVibrator, midPhoto, midGo2Card, midPhotoShare, midBackAction, midLog;
static jfieldID fidBtfClear;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int width, height, scene, drawing, pendingShow, pendingPhoto, pendingGo2Card, pendingShare;
static int btfs[MAX_BTF], btfCount, btfNext, clearCountdown;
static int backQueue[32][2], backHead, backTail;
static int bookState, bookPage, contentsPage, starIdx, lastPage;
static int sensorEvents, soundLevels, lastAction, lastArg;

static void logf_(JNIEnv *env, const char *fmt, ...) __attribute__((format(printf, 2, 3)));
static void logf_(JNIEnv *env, const char *fmt, ...)
{
	char buf[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof buf, fmt, ap);
	va_end(ap);
	jstring tag = (*env)->NewStringUTF(env, "nativeshell");
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, logCls, midLog, tag, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, msg);
}

/* callers hold the lock */
static void queueBack(int action, int value)
{
	if (backTail - backHead < 32) {
		backQueue[backTail % 32][0] = action;
		backQueue[backTail % 32][1] = value;
		backTail++;
	}
}

static const char *staticString(JNIEnv *env, jclass cls, const char *name, char *out, size_t len)
{
	jfieldID fid = (*env)->GetStaticFieldID(env, cls, name, "Ljava/lang/String;");
	jstring s = (jstring) (*env)->GetStaticObjectField(env, cls, fid);
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, len, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	(*env)->DeleteLocalRef(env, s);
	return out;
}

/* ---- a blank (transparent) PNG, deflate "stored" blocks, no zlib needed ---- */
static uint32_t crcTable[256];

static uint32_t crc(const unsigned char *p, size_t n, uint32_t c)
{
	if (!crcTable[1]) {
		for (uint32_t i = 0; i < 256; i++) {
			uint32_t v = i;
			for (int k = 0; k < 8; k++)
				v = (v & 1) ? 0xedb88320u ^ (v >> 1) : v >> 1;
			crcTable[i] = v;
		}
	}
	for (size_t i = 0; i < n; i++)
		c = crcTable[(c ^ p[i]) & 0xff] ^ (c >> 8);
	return c;
}

static void be32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void chunk(FILE *f, const char *type, const unsigned char *data, uint32_t len)
{
	unsigned char b[4];
	be32(b, len);
	fwrite(b, 1, 4, f);
	fwrite(type, 1, 4, f);
	fwrite(data, 1, len, f);
	be32(b, ~crc(data, len, crc((const unsigned char *) type, 4, 0xffffffffu)));
	fwrite(b, 1, 4, f);
}

static int writeBlankPng(const char *path, int w, int h)
{
	size_t rawLen = (size_t) h * (1 + 4 * (size_t) w);
	size_t blocks = rawLen / 65535 + 1;
	unsigned char *z = calloc(1, 2 + rawLen + blocks * 5 + 4), *p = z;
	FILE *f = fopen(path, "wb");
	if (!z || !f) {
		free(z);
		if (f)
			fclose(f);
		return -1;
	}
	*p++ = 0x78;
	*p++ = 0x01;
	for (size_t left = rawLen; ; ) {
		size_t n = left > 65535 ? 65535 : left;
		*p++ = left == n;
		*p++ = n & 0xff; *p++ = n >> 8;
		*p++ = ~n & 0xff; *p++ = (~n >> 8) & 0xff;
		p += n; /* the raw rows are all zero: filter 0, transparent pixels */
		left -= n;
		if (!left)
			break;
	}
	uint32_t a = 1, b = (uint32_t) (rawLen % 65521); /* adler32 of zeros */
	be32(p, (b << 16) | a);
	p += 4;
	unsigned char ihdr[13] = {0};
	be32(ihdr, w);
	be32(ihdr + 4, h);
	ihdr[8] = 8;
	ihdr[9] = 6;
	fwrite("\x89PNG\r\n\x1a\n", 1, 8, f);
	chunk(f, "IHDR", ihdr, 13);
	chunk(f, "IDAT", z, (uint32_t) (p - z));
	chunk(f, "IEND", (const unsigned char *) "", 0);
	fclose(f);
	free(z);
	return 0;
}

/* ---- star.dat, one id a line, as GameBook reads it ---- */
static int readStars(JNIEnv *env, int *stars)
{
	char path[512];
	int n = 0, id;
	FILE *f = fopen(staticString(env, desCls, "STAR_PATH", path, sizeof path), "r");
	if (f) {
		while (n < MAX_STARS && fscanf(f, "%d", &id) == 1)
			stars[n++] = id;
		fclose(f);
	}
	return n;
}

static void writeStars(JNIEnv *env, const int *stars, int n)
{
	char path[512];
	FILE *f = fopen(staticString(env, desCls, "STAR_PATH", path, sizeof path), "w");
	if (f) {
		for (int i = 0; i < n; i++)
			fprintf(f, i ? "\n%d" : "%d", stars[i]);
		fclose(f);
	}
}

/* a row of the open page or starred list: the star of that species is added or removed */
static void toggleStar(JNIEnv *env, int row)
{
	static int stars[MAX_STARS];
	int n = readStars(env, stars), id = -1, at = -1;
	if (bookState == 3)
		id = bookPage + row;
	else if (starIdx + row < n)
		id = stars[starIdx + row];
	if (id < 1 || id > SPECIES)
		return;
	for (int i = 0; i < n; i++)
		if (stars[i] == id)
			at = i;
	if (at >= 0) {
		memmove(stars + at, stars + at + 1, (n - at - 1) * sizeof(int));
		n--;
		if (bookState == 4 && starIdx >= n && starIdx >= 3)
			starIdx -= 3;
	} else if (n < MAX_STARS) {
		stars[n++] = id;
	}
	writeStars(env, stars, n);
	queueBack(at >= 0 ? 6 : 7, id);
	logf_(env, "book: star %s %d", at >= 0 ? "removed" : "added", id);
}

static void bookGo(int action, int value)
{
	bookState = action;
	if (action == 3)
		bookPage = lastPage = value;
	if (action == 4)
		starIdx = 0;
	queueBack(action, value);
}

static void bookTouch(JNIEnv *env, float x, float y)
{
	if (bookState == 0 || bookState == 1) {
		bookGo(2, 0);
	} else if (y < 0.1f * height) {
		static const int tabs[4] = {1, 2, 4, 5};
		int t = (int) (4 * x / width);
		bookGo(tabs[t < 0 ? 0 : t > 3 ? 3 : t], 0);
	} else if (bookState == 2 && y >= 0.2f * height && y < 0.8f * height) {
		int family = (contentsPage - 1) * 4 + (int) ((y - 0.2f * height) / (0.15f * height));
		bookGo(3, family * FAMILY_SIZE + 1);
	} else if ((bookState == 3 || bookState == 4) && y >= 0.15f * height && y < 0.85f * height) {
		toggleStar(env, (int) ((y - 0.15f * height) / (0.7f * height / 3)));
	}
}

/* ---- JNI ---- */
#define FN(name) Java_com_dordador_games_butterfly_start_MainBtf_##name

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	JNIEnv *env;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	mainCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dordador/games/butterfly/start/MainBtf"));
	desCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/dordador/games/butterfly/game/GameDes"));
	logCls = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
	midShow3D = (*env)->GetStaticMethodID(env, mainCls, "nativeShow3D", "(I)V");
	midVibrator = (*env)->GetStaticMethodID(env, mainCls, "vibrator", "(I)V");
	midPhoto = (*env)->GetStaticMethodID(env, mainCls, "nativePhoto", "()V");
	midGo2Card = (*env)->GetStaticMethodID(env, mainCls, "nativeGo2Card", "()V");
	midPhotoShare = (*env)->GetStaticMethodID(env, mainCls, "nativePhotoShare", "()V");
	midBackAction = (*env)->GetStaticMethodID(env, mainCls, "nativeBackIntAction", "(II)V");
	midLog = (*env)->GetStaticMethodID(env, logCls, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	fidBtfClear = (*env)->GetStaticFieldID(env, mainCls, "isBtfClear", "Z");
	return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL FN(nativeInitGL)(JNIEnv *env, jobject self, jint x, jint y, jint device)
{
	pthread_mutex_lock(&lock);
	width = x;
	height = y;
	scene = -1;
	drawing = 1;
	pendingShow = pendingPhoto = pendingGo2Card = pendingShare = 0;
	btfCount = btfNext = clearCountdown = 0;
	backHead = backTail = 0;
	bookState = 0;
	sensorEvents = soundLevels = 0;
	pthread_mutex_unlock(&lock);
	logf_(env, "init %dx%d", x, y);
}

JNIEXPORT void JNICALL FN(nativeResize)(JNIEnv *env, jobject self, jint x, jint y)
{
	pthread_mutex_lock(&lock);
	width = x;
	height = y;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeActivityStatus)(JNIEnv *env, jobject self, jint status)
{
	pthread_mutex_lock(&lock);
	scene = status;
	drawing = 1;
	pendingShow = 1;
	if (status == 4) {
		bookState = 0;
		contentsPage = 1;
		queueBack(8, 0);
	}
	pthread_mutex_unlock(&lock);
	logf_(env, "scene %d", status);
}

JNIEXPORT jint JNICALL FN(nativeGLDraw)(JNIEnv *env, jclass cls)
{
	int show = -1, photo, go2Card, share, clear = 0, back = 0, action = 0, value = 0;
	char path[512];

	pthread_mutex_lock(&lock);
	if (pendingShow && drawing) {
		pendingShow = 0;
		show = scene;
	}
	photo = pendingPhoto;
	go2Card = pendingGo2Card;
	share = pendingShare;
	pendingPhoto = pendingGo2Card = pendingShare = 0;
	if (clearCountdown > 0 && --clearCountdown == 0)
		clear = 1;
	if (backHead < backTail) {
		action = backQueue[backHead % 32][0];
		value = backQueue[backHead % 32][1];
		backHead++;
		back = 1;
	}
	pthread_mutex_unlock(&lock);

	if (show >= 0)
		(*env)->CallStaticVoidMethod(env, mainCls, midShow3D, show);
	if (photo) {
		writeBlankPng(staticString(env, desCls, "SHOT_PIC", path, sizeof path), width, height);
		(*env)->CallStaticVoidMethod(env, mainCls, midPhoto);
	}
	if (go2Card)
		(*env)->CallStaticVoidMethod(env, mainCls, midGo2Card);
	if (share)
		(*env)->CallStaticVoidMethod(env, mainCls, midPhotoShare);
	if (clear) {
		(*env)->SetStaticBooleanField(env, mainCls, fidBtfClear, JNI_TRUE);
		logf_(env, "play: all caught");
	}
	if (back)
		(*env)->CallStaticVoidMethod(env, mainCls, midBackAction, action, value);
	return 0;
}

JNIEXPORT void JNICALL FN(nativeSendIntAction)(JNIEnv *env, jobject self, jint action, jint arg)
{
	pthread_mutex_lock(&lock);
	switch (action) {
	case 1: /* book page turns: 1 forward, 3 back */
		if (bookState == 2)
			contentsPage += arg == 1 ? (contentsPage < 3) : -(contentsPage > 1);
		else if (bookState == 3)
			bookPage = lastPage = bookPage + (arg == 1 ? 3 : -3);
		else if (bookState == 4)
			starIdx += arg == 1 ? 3 : (starIdx >= 3 ? -3 : 0);
		break;
	case 2: /* the search view's tabs */
		if (arg == 1)
			bookGo(2, 0);
		else if (arg == 2)
			bookGo(4, 0);
		else if (arg == 4)
			bookGo(3, lastPage > 0 ? lastPage : 1);
		break;
	case 3: /* a search result's page */
		bookGo(3, arg);
		break;
	case 6:
		drawing = arg == 0;
		if (drawing)
			pendingShow = 1;
		break;
	}
	pthread_mutex_unlock(&lock);
	if (action != lastAction || arg != lastArg) /* the menu sends (5, 1) every frame */
		logf_(env, "action %d %d", action, arg);
	lastAction = action;
	lastArg = arg;
}

JNIEXPORT void JNICALL FN(nativeSendIntAction2params)(JNIEnv *env, jobject self, jint action, jint arg, jint value)
{
	pthread_mutex_lock(&lock);
	if (action == 4)
		queueBack(10, arg);
	pthread_mutex_unlock(&lock);
	logf_(env, "action %d %d %d", action, arg, value);
}

JNIEXPORT void JNICALL FN(nativeSendIntArray)(JNIEnv *env, jobject self, jint action, jint len, jintArray ids)
{
	jint n = (*env)->GetArrayLength(env, ids);
	if (n > len)
		n = len;
	if (n > MAX_BTF)
		n = MAX_BTF;
	pthread_mutex_lock(&lock);
	if (action == 1) {
		(*env)->GetIntArrayRegion(env, ids, 0, n, btfs);
		btfCount = n;
		btfNext = 0;
	}
	pthread_mutex_unlock(&lock);
	logf_(env, "ids %d: %d", action, n);
}

JNIEXPORT void JNICALL FN(nativeSendTouchEvent)(JNIEnv *env, jobject self, jobject event)
{
	jclass cls = (*env)->GetObjectClass(env, event);
	int act = (*env)->GetIntField(env, event, (*env)->GetFieldID(env, cls, "mAction", "I"));
	float x = (*env)->GetFloatField(env, event, (*env)->GetFieldID(env, cls, "mX", "F"));
	float y = (*env)->GetFloatField(env, event, (*env)->GetFieldID(env, cls, "mY", "F"));
	int caught = -1;

	if (act != 1)
		return;
	pthread_mutex_lock(&lock);
	if (scene == 1 && x >= 0.85f * width) {
		if (y < height / 3.0f)
			pendingPhoto = 1;
		else if (y < 2 * height / 3.0f)
			pendingGo2Card = 1;
		else
			pendingShare = 1;
	} else if (scene == 1 && btfNext < btfCount) {
		caught = btfs[btfNext++];
		if (btfNext == btfCount)
			clearCountdown = 20;
	} else if (scene == 4) {
		bookTouch(env, x, y);
	}
	pthread_mutex_unlock(&lock);
	logf_(env, "touch %.0f,%.0f scene %d", x, y, scene);
	if (caught >= 0)
		(*env)->CallStaticVoidMethod(env, mainCls, midVibrator, caught);
}

JNIEXPORT void JNICALL FN(nativeRequestPhoto)(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	pendingPhoto = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(nativeSendInt)(JNIEnv *env, jobject self, jint level)
{
	if (__sync_fetch_and_add(&soundLevels, 1) == 0)
		logf_(env, "sound level %d", level);
}

JNIEXPORT void JNICALL FN(nativeSendSensorEvent)(JNIEnv *env, jobject self, jobject event)
{
	if (__sync_fetch_and_add(&sensorEvents, 1) == 0)
		logf_(env, "sensor event");
}

JNIEXPORT void JNICALL FN(nativeSendKeyEvent)(JNIEnv *env, jobject self, jobject event)
{
}

JNIEXPORT void JNICALL FN(nativeOnCreate)(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL FN(nativeOnDestroy)(JNIEnv *env, jobject self)
{
	logf_(env, "destroy");
}

JNIEXPORT void JNICALL FN(nativeOnPause)(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL FN(nativeOnResume)(JNIEnv *env, jobject self)
{
}
