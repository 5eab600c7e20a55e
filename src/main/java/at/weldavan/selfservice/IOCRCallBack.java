package at.weldavan.selfservice;

/**
 * Receives the OCR response text, or null when the request failed.
 */
public interface IOCRCallBack {
    public void getOCRCallBackResult(String pGetOCRResult);
}
