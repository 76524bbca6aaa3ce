/*
 * Stand-in for the decoder SDK's native library libjniload (proprietary; no registry serves it).
 * It gives com.honeywell.barcode.DecodeManager its native methods so that the Java side loads and
 * runs: every activation and licence call refuses (there is no licence here and none is made),
 * decoding finds nothing, and decoder properties are kept in a small table.
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_com_honeywell_barcode_DecodeManager_##name
#define MAX_PROPERTIES 256

static jint property_ids[MAX_PROPERTIES];
static jint property_values[MAX_PROPERTIES];
static int property_count;

static const char *refusal = "No decoder licence: this stand-in refuses every activation.";

/* Licence and activation: always refused (0 is not an active licence). */
JNIEXPORT jint JNICALL FN(LoadDecoder)(JNIEnv *env, jobject self, jobject context) { return 1; }
JNIEXPORT jint JNICALL FN(CreateDecoder)(JNIEnv *env, jobject self, jint count, jint timer) { return 1; }
JNIEXPORT void JNICALL FN(DestroyDecoder)(JNIEnv *env, jobject self) { property_count = 0; }
JNIEXPORT jint JNICALL FN(ReleaseDecoder)(JNIEnv *env, jobject self) { return 1; }
JNIEXPORT jint JNICALL FN(RemoteActivation)(JNIEnv *env, jobject self, jobject context, jbyteArray key, jbyteArray device) { return 0; }
JNIEXPORT jint JNICALL FN(LocalFileActivation)(JNIEnv *env, jobject self, jobject context, jbyteArray key, jbyteArray file) { return 0; }
JNIEXPORT jint JNICALL FN(LocalServerActivation)(JNIEnv *env, jobject self, jobject context, jbyteArray key, jbyteArray url, jbyteArray user, jbyteArray device) { return 0; }
JNIEXPORT jint JNICALL FN(ConsumeLicenseResponse)(JNIEnv *env, jobject self, jobject context, jbyteArray seed, jbyteArray response) { return 0; }
JNIEXPORT jint JNICALL FN(Deactivate)(JNIEnv *env, jobject self, jobject context, jbyteArray key) { return 0; }
JNIEXPORT jint JNICALL FN(DeactivateLocal)(JNIEnv *env, jobject self, jobject context, jbyteArray key, jbyteArray server, jbyteArray data) { return 0; }
JNIEXPORT jbyteArray JNICALL FN(GetLicenseRequest)(JNIEnv *env, jobject self, jobject context, jbyteArray seed, jbyteArray device) { return NULL; }
JNIEXPORT jstring JNICALL FN(GetLastLMErrorString)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, refusal); }
JNIEXPORT jstring JNICALL FN(GetLMRevision)(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, "stand-in"); }
JNIEXPORT jstring JNICALL FN(ReportDecoderVersion)(JNIEnv *env, jobject self, jint index) { return (*env)->NewStringUTF(env, "stand-in"); }

/* Decoding: no barcode is ever found, so there is no result to read. */
JNIEXPORT jint JNICALL FN(DecodeImage)(JNIEnv *env, jobject self, jbyteArray image, jint width, jint height) { return 0; }
JNIEXPORT void JNICALL FN(SetMaxResults)(JNIEnv *env, jobject self, jint max) { }
JNIEXPORT jintArray JNICALL FN(GetBounds)(JNIEnv *env, jobject self, jint index) { return (*env)->NewIntArray(env, 8); }
JNIEXPORT jdouble JNICALL FN(GetDecodeTime)(JNIEnv *env, jobject self, jint index) { return 0; }
JNIEXPORT jint JNICALL FN(GetLength)(JNIEnv *env, jobject self, jint index) { return 0; }
JNIEXPORT jbyteArray JNICALL FN(GetResultByteData)(JNIEnv *env, jobject self, jint index) { return (*env)->NewByteArray(env, 0); }
JNIEXPORT jstring JNICALL FN(GetResultString)(JNIEnv *env, jobject self, jint index) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jlongArray JNICALL FN(GetSymIds)(JNIEnv *env, jobject self, jint index) { return (*env)->NewLongArray(env, 7); }
JNIEXPORT jstring JNICALL FN(GetSymbologyString)(JNIEnv *env, jobject self, jint index) { return (*env)->NewStringUTF(env, ""); }

/* Decoder properties: kept, so that what is set reads back. */
JNIEXPORT jint JNICALL FN(SetProperty)(JNIEnv *env, jobject self, jint id, jint value) {
	for (int i = 0; i < property_count; i++) {
		if (property_ids[i] == id) {
			property_values[i] = value;
			return 1;
		}
	}
	if (property_count == MAX_PROPERTIES) return 0;
	property_ids[property_count] = id;
	property_values[property_count++] = value;
	return 1;
}

JNIEXPORT jint JNICALL FN(GetProperty)(JNIEnv *env, jobject self, jint id) {
	for (int i = 0; i < property_count; i++) {
		if (property_ids[i] == id) return property_values[i];
	}
	return 0;
}

JNIEXPORT jint JNICALL FN(SetStringProperty)(JNIEnv *env, jobject self, jint id, jbyteArray value) { return 1; }
JNIEXPORT jstring JNICALL FN(GetStringProperty)(JNIEnv *env, jobject self, jint id) { return (*env)->NewStringUTF(env, ""); }
