/* Stand-in for the desktop client's OCR plug-in (dlpocr), which ocr.java loads with JNA through
 * ocrLib. It exports the same four functions and hands the recognition to Tesseract's C API.
 * The server calls it from several threads, so one engine is shared under a mutex. */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

static TessBaseAPI *api = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

int ocr_init(void)
{
    int ret = 0;
    pthread_mutex_lock(&lock);
    if (api == NULL) {
        api = TessBaseAPICreate();
        ret = TessBaseAPIInit3(api, NULL, "eng");
        if (ret != 0) {
            TessBaseAPIDelete(api);
            api = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* *result is always a malloc'd UTF-8 string, "" where the image can't be read */
int ocr_do(const char *path, char **result)
{
    int ret = -1;
    char *text = NULL;
    pthread_mutex_lock(&lock);
    PIX *pix = api != NULL ? pixRead(path) : NULL;
    if (pix != NULL) {
        TessBaseAPISetImage2(api, pix);
        text = TessBaseAPIGetUTF8Text(api);
        pixDestroy(&pix);
    }
    if (text != NULL) {
        ret = 0;
    }
    *result = strdup(text != NULL ? text : "");
    TessDeleteText(text);
    pthread_mutex_unlock(&lock);
    return ret;
}

int ocr_free(char *p)
{
    free(p);
    return 0;
}

int ocr_exit(void)
{
    pthread_mutex_lock(&lock);
    if (api != NULL) {
        TessBaseAPIEnd(api);
        TessBaseAPIDelete(api);
        api = NULL;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}
