/*
 * JNA mapping of the native OCR library's four entry points, each returning an int.
 */
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

interface ocrLib extends Library {
    int ocr_init();
    int ocr_do(String path, PointerByReference result);
    int ocr_free(Pointer pointer);
    int ocr_exit();
}
