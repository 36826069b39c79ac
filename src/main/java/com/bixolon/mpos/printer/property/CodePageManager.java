/*
 * Turns a text string into the bytes a printer expects for a numeric code page. getBytes maps each
 * listed single-byte page number to its own charset class and encodes the text with it. Any other
 * number falls through to a path that ignores the page and picks a multi-byte Java charset from
 * the caller's locale language, or else the platform default. getBytes keeps no state between
 * calls, so calls need no particular order. The font-byte constants and the page-name table sit
 * alongside it but getBytes does not read them.
 */
package com.bixolon.mpos.printer.property;

import android.util.Log;

import com.bixolon.mpos.printer.charset.Cp437;
import com.bixolon.mpos.printer.charset.Cp737;
import com.bixolon.mpos.printer.charset.Cp775;
import com.bixolon.mpos.printer.charset.Cp850;
import com.bixolon.mpos.printer.charset.Cp852;
import com.bixolon.mpos.printer.charset.Cp855;
import com.bixolon.mpos.printer.charset.Cp857;
import com.bixolon.mpos.printer.charset.Cp858;
import com.bixolon.mpos.printer.charset.Cp860;
import com.bixolon.mpos.printer.charset.Cp862;
import com.bixolon.mpos.printer.charset.Cp863;
import com.bixolon.mpos.printer.charset.Cp864;
import com.bixolon.mpos.printer.charset.Cp865;
import com.bixolon.mpos.printer.charset.Cp866;
import com.bixolon.mpos.printer.charset.Cp928;
import com.bixolon.mpos.printer.charset.Farsi;
import com.bixolon.mpos.printer.charset.Katakana;
import com.bixolon.mpos.printer.charset.KhmerCambodia;
import com.bixolon.mpos.printer.charset.Thai11;
import com.bixolon.mpos.printer.charset.Thai14;
import com.bixolon.mpos.printer.charset.Thai16;
import com.bixolon.mpos.printer.charset.Thai18;
import com.bixolon.mpos.printer.charset.Thai42;
import com.bixolon.mpos.printer.charset.Windows1250;
import com.bixolon.mpos.printer.charset.Windows1251;
import com.bixolon.mpos.printer.charset.Windows1252;
import com.bixolon.mpos.printer.charset.Windows1253;
import com.bixolon.mpos.printer.charset.Windows1254;
import com.bixolon.mpos.printer.charset.Windows1255;
import com.bixolon.mpos.printer.charset.Windows1256;
import com.bixolon.mpos.printer.charset.Windows1257;
import com.bixolon.mpos.printer.charset.Windows1258;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Every member is static, so the class is used without an instance.
 */
public final class CodePageManager {
    private static final String TAG = CodePageManager.class.getSimpleName();

    /**
     * Encodes the text with the character set of the given printer code page.
     * For code pages without a dedicated character set, the encoding is chosen from the locale's language.
     *
     * @param text     text to encode
     * @param locale   locale used when the code page has no dedicated character set
     * @param codePage printer code page number
     * @return the encoded bytes
     */
    public static byte[] getBytes(String text, Locale locale, int codePage) {
        byte[] returnValue;
        // Each listed case builds a fresh charset object per call and encodes with
        // String.getBytes(Charset). That overload substitutes the charset's replacement bytes for
        // characters it cannot map instead of throwing, so these cases do not fail on unmappable
        // text.
        switch (codePage) {
            case 0:  // Page 0 437(Standard Europe)
                returnValue = text.getBytes(new Cp437());
                break;
            case 1:  // Page 1 Katakana
                returnValue = text.getBytes(new Katakana());
                break;
            case 2:  // Page 2 850(Multilingual)
                returnValue = text.getBytes(new Cp850());
                break;
            case 3:  // Page 3 860(Portuguese)
                returnValue = text.getBytes(new Cp860());
                break;
            case 4:  // Page 4 863(Canadian-French)
                returnValue = text.getBytes(new Cp863());
                break;
            case 5:  // Page 5 865(Nordic)
                returnValue = text.getBytes(new Cp865());
                break;
            // Numbering jumps from 5 to 16, so pages 6 to 15 have no case and take the default
            // branch.
            case 16:  // Page 16 1252(Latin I)
                returnValue = text.getBytes(new Windows1252());
                break;
            case 17:  // Page 17 CP866(Cyrillic #2)
                returnValue = text.getBytes(new Cp866());
                break;
            case 18:  // Page 18 CP852(Latin 2)
                returnValue = text.getBytes(new Cp852());
                break;
            case 19:  // Page 19 CP858(Euro)
                returnValue = text.getBytes(new Cp858());
                break;
            case 21:  // Page 21 CP862(Hebrew DOS code)
                returnValue = text.getBytes(new Cp862());
                break;
            case 22:  // Page 22 CP864(Arabic)
                returnValue = text.getBytes(new Cp864());
                break;
            case 23:  // Page 23 Thai42
                returnValue = text.getBytes(new Thai42());
                break;
            case 24:  // Page 24 1253(Greek)
                returnValue = text.getBytes(new Windows1253());
                break;
            case 25:  // Page 25 1254(Turkish)
                returnValue = text.getBytes(new Windows1254());
                break;
            case 26:  // Page 26 1257(Baltic)
                returnValue = text.getBytes(new Windows1257());
                break;
            case 27:  // Page 27 Farsi
                returnValue = text.getBytes(new Farsi());
                break;
            case 28:  // Page 28 1251(Cyrillic)
                returnValue = text.getBytes(new Windows1251());
                break;
            case 29:  // Page 29 737(Greek)
                returnValue = text.getBytes(new Cp737());
                break;
            case 30:  // Page 30 Cp775(Baltic)
                returnValue = text.getBytes(new Cp775());
                break;
            case 31:  // Page 31 Thai14
                returnValue = text.getBytes(new Thai14());
                break;
            case 33:  // Page 33 1255(Hebrew New code)
                returnValue = text.getBytes(new Windows1255());
                break;
            case 34:  // Page 34 Thai11
                returnValue = text.getBytes(new Thai11());
                break;
            case 35:  // Page 35 Thai18
                returnValue = text.getBytes(new Thai18());
                break;
            case 36:  // Page 36 855(Cyrillic)
                returnValue = text.getBytes(new Cp855());
                break;
            case 37:  // Page 37 857(Turkish)
                returnValue = text.getBytes(new Cp857());
                break;
            case 38:  // Page 38 928(Greek)
                returnValue = text.getBytes(new Cp928());
                break;
            case 39:  // Page 39 Thai16
                returnValue = text.getBytes(new Thai16());
                break;
            case 40:  // Page 40 1256(ARB)
                returnValue = text.getBytes(new Windows1256());
                break;
            case 41:  // Page 41 1258(Vietnam)
                returnValue = text.getBytes(new Windows1258());
                break;
            case 42:  // Page 42 Khmer (Cambodia)
                returnValue = text.getBytes(new KhmerCambodia());
                break;
            case 47:  // Page 47 CP1250 (Czech)
                returnValue = text.getBytes(new Windows1250());
                break;
            // Reached by every page number without a case, such as 6 to 15, 20, 32, 43 to 46,
            // anything above 47, and negatives. Here the locale decides. For example, codePage 20
            // with a Korean locale encodes as EUC_KR, while with an English locale it uses the
            // platform default charset.
            default:
                // Locale.getLanguage returns a lowercase code, and getCountry returns an uppercase
                // code or an empty string when the locale has none; the comparisons below rely on
                // those forms.
                String language = locale.getLanguage();
                String country = locale.getCountry();

                Log.d(TAG, "Default Locale: " + locale + ", Language: " + language + ", Country: " + country);
                try {
                    // Each test compares against a Locale-built language code rather than a
                    // literal, so both sides pass through the same Locale normalization.
                    if (language.equals(new Locale("ko").getLanguage())) {  // Korean
                        // The charset-name overload throws UnsupportedEncodingException when the
                        // runtime lacks that charset, and the catch below then falls back to the
                        // default charset.
                        returnValue = text.getBytes("EUC_KR");
                        // Decoding the bytes back for the log makes characters lost in encoding
                        // visible as replacement marks.
                        Log.d(TAG, "EUC_KR: " + new String(returnValue, "EUC_KR"));
                    } else if (language.equals(new Locale("ja").getLanguage())) {  // Japanese
                        returnValue = text.getBytes("SHIFT_JIS");
                        Log.d(TAG, "SHIFT_JIS: " + new String(returnValue, "SHIFT_JIS"));
                    } else if (language.equals(new Locale("zh").getLanguage())) {  // Chinese
                        // Only country "CN" selects EUC_CN; zh_TW, zh_HK and plain "zh" with an
                        // empty country all get BIG5.
                        if (country.equals("CN")) {
                            returnValue = text.getBytes("EUC_CN");
                            Log.d(TAG, "EUC_CN: " + new String(returnValue, "EUC_CN"));
                        } else {
                            returnValue = text.getBytes("BIG5");
                            Log.d(TAG, "BIG5: " + new String(returnValue, "BIG5"));
                        }
                    } else if (language.equals(new Locale("hi").getLanguage())) { // Hindi
                        // UTF-16BE writes two bytes per BMP character and no byte-order mark, so
                        // three Devanagari characters become six bytes.
                        returnValue = text.getBytes("UTF-16BE");
                        Log.d(TAG, "UTF-16BE: " + new String(returnValue, "UTF-16BE"));
                    } else {
                        // Every other language, including an empty language code, is encoded with
                        // the platform's default charset.
                        returnValue = text.getBytes();
                    }
                } catch (UnsupportedEncodingException | NullPointerException e) {
                    e.printStackTrace();
                    returnValue = text.getBytes();
                }
                break;
        }
        // The text length counts UTF-16 units, while the byte length depends on the chosen
        // encoding. For example, two Hangul characters give a length of 2 and 4 EUC_KR bytes.
        if (text != null) {
            Log.d(TAG, "Text length: " + text.length() + ", Bytes Length: " + returnValue.length);
        }
        return returnValue;
    }


    /**
     * Four consecutive byte values, one per double-byte font, running from 0x7C for Korean to 0x7F
     * for Japanese; getBytes does not use them.
     */
    public static final byte DOUBLE_BYTE_FONT_CHINESE_BIG5 = (byte) 0x7D;
    public static final byte DOUBLE_BYTE_FONT_CHINESE_GB2312 = (byte) 0x7E;
    public static final byte DOUBLE_BYTE_FONT_JAPANESE = (byte) 0x7F;
    public static final byte DOUBLE_BYTE_FONT_KOREAN = (byte) 0x7C;

    // Simplified Chinese(GB2312), SHIFT-JIS, Taiwanese/Hongkong(BIG5), KS5601(Korean) (EUC_KR)
    private static String[] DOUBLE_BYTE_CODE_PAGE_NAME = new String[]{"KS5601", "BIG5", "GB2312", "SHIFT-JIS"};
    /**
     * Labels run in ascending page order, but the array index is not the page number. Index 6
     * holds page 16, index 21 holds page 32, and index 32, the last of 33 entries, holds page 47.
     * Page 32 is listed here but has no case in getBytes.
     */
    private static final String[] SINGLE_BYTE_CODE_PAGE_NAME = {
            "Page 0 437(USA, standard Europe)", "Page 1 Katakana", "Page 2 850 (Multilingual)",
            "Page 3 860 (Portuguese)", "Page 4 863 (Canadian-French)", "Page 5 865 (Nordic)",
            "Page 16 1252 (Latin I)", "Page 17 866 (Cyrillic #2)", "Page 18 852 (Latin 2)",
            "Page 19 858 (Euro)", "Page 21 862 (Hebrew DOS code)", "Page 22 864 (Arabic)",
            "Page 23 Thai42", "Page 24 1253 (Greek)", "Page 25 1254 (Turkish)",
            "Page 26 1257 (Baltic)", "Page 27 Farsi", "Page 28 1251 (Cyrillic)",
            "Page 29 737 (Greek)", "Page 30 775 (Baltic)", "Page 31 Thai14",
            "Page 32 Hebrew Old code", "Page 33 1255 (Hebrew Newcode)", "Page 34 Thai11",
            "Page 35 Thai18", "Page 36 855 (Cyrillic)", "Page 37 857 (Turkish)",
            "Page 38 928 (Greek)", "Page 39 Thai16", "Page 40 1256 (ARB)",
            "Page 41 1258 (Vietnam)", "Page 42 Khmer (Cambodia)", "Page 47 1250 (Czech)"
    };}
