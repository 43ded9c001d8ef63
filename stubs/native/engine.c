/*
 * Stand-in for the game's native engine (libgame.so), which cannot be had here.
 * It implements every native method of the build, logs each call with its arguments
 * to stderr and, when the Java system property engine.log names a file, appends it there.
 * Settings (Java system properties):
 *   engine.actions         file of action codes, one a line (decimal or 0x hex); each
 *                          on_draw_frame takes the first line off, 0 when there is none
 *   engine.webviewBaseUrl  what GetWebviewBaseUrl returns
 *   engine.hmacKey         key of the HMAC-SHA256 that GetHMac computes
 *   engine.hcaptchaSiteKey what GetHCaptchaSiteKeyMobile returns
 * It keeps the input box text and the tokens handed to it, so a run shows them.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

static char input_box_text[4096];
static char hcaptcha_token[4096];
static char hardware_id[256];

static int property(JNIEnv *env, const char *name, char *out, size_t size)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    if (value == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

static void engine_log(JNIEnv *env, const char *format, ...)
{
    char line[8192], path[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    fprintf(stderr, "engine: %s\n", line);
    if (property(env, "engine.log", path, sizeof path)) {
        FILE *file = fopen(path, "a");
        if (file) {
            fprintf(file, "%s\n", line);
            fclose(file);
        }
    }
}

static void copy_string(JNIEnv *env, jstring value, char *out, size_t size)
{
    out[0] = 0;
    if (value == NULL)
        return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Takes the first line off the action file and returns its code */
static jlong next_action(JNIEnv *env)
{
    char path[1024];
    if (!property(env, "engine.actions", path, sizeof path))
        return 0;
    FILE *file = fopen(path, "r");
    if (!file)
        return 0;
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    rewind(file);
    char *text = calloc(1, size + 1);
    size_t got = fread(text, 1, size, file);
    fclose(file);
    text[got] = 0;
    jlong code = 0;
    char *line = text;
    while (*line == '\n' || *line == ' ' || *line == '\r')
        line++;
    if (*line) {
        code = (jlong) strtoull(line, NULL, 0);
        char *rest = strchr(line, '\n');
        file = fopen(path, "w");
        if (file) {
            if (rest)
                fputs(rest + 1, file);
            fclose(file);
        }
    }
    free(text);
    return code;
}

JNIEXPORT void JNICALL Java_com_selrerex_game_LauncherActivity_SetHardwareId(JNIEnv *env, jobject self, jstring id, jboolean emulator)
{
    copy_string(env, id, hardware_id, sizeof hardware_id);
    engine_log(env, "SetHardwareId(%s, %d)", hardware_id, emulator);
}

JNIEXPORT void JNICALL Java_com_selrerex_game_LauncherActivity_SetGameVersion(JNIEnv *env, jobject self, jstring version, jint code, jboolean test_server)
{
    char text[256];
    copy_string(env, version, text, sizeof text);
    engine_log(env, "SetGameVersion(%s, %d, %d)", text, code, test_server);
}

JNIEXPORT jstring JNICALL Java_br_com_briviren_game_MainActivity_GetHCaptchaSiteKeyMobile(JNIEnv *env, jclass cls)
{
    char key[256] = "stand-in-site-key";
    property(env, "engine.hcaptchaSiteKey", key, sizeof key);
    engine_log(env, "GetHCaptchaSiteKeyMobile() = %s", key);
    return (*env)->NewStringUTF(env, key);
}

JNIEXPORT jstring JNICALL Java_br_com_briviren_game_MainActivity_GetCurrentInputBoxText(JNIEnv *env, jobject self)
{
    engine_log(env, "GetCurrentInputBoxText() = %s", input_box_text);
    return (*env)->NewStringUTF(env, input_box_text);
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_MainActivity_KeyboardResultUnicode(JNIEnv *env, jobject self, jstring text, jint length)
{
    copy_string(env, text, input_box_text, sizeof input_box_text);
    engine_log(env, "KeyboardResultUnicode(%s, %d)", input_box_text, length);
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_MainActivity_HCaptchaResultToken(JNIEnv *env, jobject self, jstring token, jint length)
{
    copy_string(env, token, hcaptcha_token, sizeof hcaptcha_token);
    engine_log(env, "HCaptchaResultToken(%s, %d)", hcaptcha_token, length);
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_RendererWrapper_on_1surface_1created(JNIEnv *env, jobject self, jint version)
{
    engine_log(env, "on_surface_created(%d)", version);
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_RendererWrapper_on_1surface_1changed(JNIEnv *env, jobject self, jint width, jint height, jfloat resolution)
{
    engine_log(env, "on_surface_changed(%d, %d, %.2f)", width, height, resolution);
}

JNIEXPORT jlong JNICALL Java_br_com_briviren_game_RendererWrapper_on_1draw_1frame(JNIEnv *env, jobject self)
{
    jlong code = next_action(env);
    if (code != 0)
        engine_log(env, "on_draw_frame() = 0x%llx", (unsigned long long) code);
    return code;
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_RendererWrapper_on_1change_1window_1focus(JNIEnv *env, jobject self, jboolean focus)
{
    engine_log(env, "on_change_window_focus(%d)", focus);
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_GameTouchListener_on_1touch_1press(JNIEnv *env, jobject self, jint type, jfloat x, jfloat y, jfloat x2, jfloat y2)
{
    engine_log(env, "on_touch_press(%d, %.1f, %.1f, %.1f, %.1f)", type, x, y, x2, y2);
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_PlatformFileUtils_init_1asset_1manager(JNIEnv *env, jclass cls, jobject assets)
{
    engine_log(env, "init_asset_manager(%s)", assets ? "AssetManager" : "null");
}

JNIEXPORT void JNICALL Java_br_com_briviren_game_PlatformFileUtils_set_1external_1storage_1path(JNIEnv *env, jclass cls, jstring path)
{
    char text[1024];
    copy_string(env, path, text, sizeof text);
    engine_log(env, "set_external_storage_path(%s)", text);
}

JNIEXPORT jstring JNICALL Java_br_com_briviren_game_BriviRenApplication_GetWebviewBaseUrl(JNIEnv *env, jclass cls)
{
    char url[1024] = "http://127.0.0.1:8080";
    property(env, "engine.webviewBaseUrl", url, sizeof url);
    engine_log(env, "GetWebviewBaseUrl() = %s", url);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_br_com_briviren_game_BriviRenApplication_GetHMac(JNIEnv *env, jclass cls, jstring data)
{
    char key[256] = "", text[4096], hex[2 * EVP_MAX_MD_SIZE + 1];
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    property(env, "engine.hmacKey", key, sizeof key);
    copy_string(env, data, text, sizeof text);
    HMAC(EVP_sha256(), key, (int) strlen(key), (const unsigned char *) text, strlen(text), mac, &length);
    for (unsigned int i = 0; i < length; i++)
        sprintf(hex + 2 * i, "%02x", mac[i]);
    hex[2 * length] = 0;
    engine_log(env, "GetHMac(%s) = %s", text, hex);
    return (*env)->NewStringUTF(env, hex);
}
