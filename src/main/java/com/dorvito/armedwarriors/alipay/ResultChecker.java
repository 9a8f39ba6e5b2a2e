/*
 * Finds the signed part of an Alipay result string and checks its RSA signature with
 * IabHelper.verify. Reports whether there was nothing to check, the check failed or it succeeded.
 */
package com.dorvito.armedwarriors.alipay;

import com.nordanix.armedheroes.iap.IabHelper;

/**
 * Checks the signature of Alipay's result: resultStatus={..};memo={..};result={content&sign_type="RSA"&sign="..."}.
 */
public class ResultChecker {

    public static final int RESULT_NOTHING_TO_CHECK = 0;
    public static final int RESULT_CHECK_SIGN_FAILED = 1;
    public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

    // Alipay's RSA public key, to be filled in with the merchant's; as it stands, no signed result verifies
    static final String ALIPAY_PUBLIC_KEY = "YOUR_ALIPAY_RSA_PUBLIC_KEY";

    private static final String RESULT = "result={";
    private static final String SIGN_TYPE = "&sign_type=";
    private static final String SIGN = "&sign=\"";

    private final String content;

    public ResultChecker(String content) {
        this.content = content;
    }

    public int checkSign() {
        int start = content.indexOf(RESULT);
        int end = content.lastIndexOf('}');
        if (start < 0 || end < start) {
            return RESULT_NOTHING_TO_CHECK;
        }
        // For result={a="1"&sign_type="RSA"&sign="xyz"}, the signed text is a="1" and the
        // signature is xyz, the text between sign=" and the last quote.
        String result = content.substring(start + RESULT.length(), end);
        int signType = result.indexOf(SIGN_TYPE);
        int sign = result.indexOf(SIGN);
        // A sign_type other than "RSA", or a missing sign_type or sign, counts as nothing to
        // check.
        if (signType < 0 || sign < 0 || !result.startsWith("\"RSA\"", signType + SIGN_TYPE.length())) {
            return RESULT_NOTHING_TO_CHECK;
        }
        String signature = result.substring(sign + SIGN.length(), result.lastIndexOf('"'));
        return IabHelper.verify(ALIPAY_PUBLIC_KEY, result.substring(0, signType), signature)
                ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
    }
}
