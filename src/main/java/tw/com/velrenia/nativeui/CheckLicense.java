/*
 * Asks a remote registration service for a registration code. RequestRegCode first checks the
 * product serial against a built-in list, and a match shows an error toast and returns "" without
 * any network call. Otherwise it posts the IMEI, email and serial as a multipart form, waits for
 * the reply, and uses parseXmlResponse to pull the text of the first RegCode element from the XML
 * body.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CheckLicense {
    private final String TAG = "CheckLicense";

    /**
     * The endpoint that receives the registration form.
     */
    static final String uriAPI1 = "https://registration.example/online/OnlineReg.aspx";

    public CheckLicense() {
    }

    /**
     * Blocks until the HTTP call finishes, because OkHttp's execute is synchronous, so it must be
     * called off the main thread. Returns "" on a serial match, a non-success status or any
     * exception, and returns null when the body has no RegCode element.
     */
    public String RequestRegCode(final Activity activity, String strIMEI, String strEmail, String strProductSn) {
        // Compared to strProductSn ignoring case, so entries match whatever letter case they are
        // written in.
        final String[] strSpecialPro = {"525K353K6K4YKK", "525Q353K7QKURR", "595R353K66K6AA", "5955353K75KUQR", "525R353K8R4Y9Y",
                "5K55353KA6K8QU", "5459353KA54KYK", "5U52353KKQK453", "5Q59353KK9K66A", "525U353KKUKUKY",
                "5R5Y353KK84UQ5", "5759353KK54KY2", "555K353KK64QU7",
                "585R353KQ74955", "555Y353KK7K2KU", "5R53353KY74863", "5557353KY54KYA", "5K55353KQ6KUKK",
                "5959353KR9K287", "5654353KRAK886", "6U5U353K7UK2R9", "6K55353K7R4UAY",
                "6A53353K874973", "6Q57353K85459Y", "6Y5R353K5Y4Y7Q", "6757353K97K4AY", "6257353KA74269", "6Q5U353K8Q46AR", "6856353KA64Y56",
                "6K59353KAQK966", "695Y353K88K27R", "8657353K654KY5", "645A353KAA46A5", "6R5Y353KA8K482", "6655353K8RKUUY", "8955353K75KQAR",
                "855R353K7A47RA", "825Q353K7QKURR", "6A5A353K9UKUK9", "895Y353K7Y46U3", "895R353K86KQ9Y", "7U54353K9AKQ86", "8Q5U353K8Q4598", "8Q56353K8A4R94",
                "8u64353k9akq86", "Q567353KY5KQQ9"};
        boolean isSpecialProduct = false;
        String XML_RegCode = "";
        for (int i = 0; i < strSpecialPro.length; i++) {
            if (strSpecialPro[i].equalsIgnoreCase(strProductSn)) {
                isSpecialProduct = true;
                break;
            }
        }
        if (isSpecialProduct) {
            // The toast is posted to the activity's UI thread, so this method can be called from a
            // worker thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Papago.getAppContext(), Papago.getAppContext().getResources().getString(R.string.ids_native_reg_strErrorRegCodeFormat), Toast.LENGTH_LONG).show();
                }});
            return "";
        }
        try {
            OkHttpClient client = new OkHttpClient();

            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("imei", strIMEI)
                    .addFormDataPart("email", strEmail)
                    .addFormDataPart("prosn", strProductSn)
                    .build();

            Request request = new Request.Builder()
                    .url(uriAPI1)
                    .post(formBody)
                    .build();

            try {
                // The response is closed only after a successful read. Exceptions are wrapped in
                // RuntimeException and end up in the outer catch.
                Response response = client.newCall(request).execute();

                // 檢查回應碼
                if (response.isSuccessful()) {
                    // 成功！讀取回應主體
                    try {
                        String responseBody = response.body().string();
                        XML_RegCode = parseXmlResponse(responseBody);
                        Log.i(TAG, "Response received, length: " + responseBody.length());
                    } catch (XmlPullParserException e) {
                        throw new RuntimeException(e);
                    }
                    // Logs only whether a code arrived, not the code itself.
                    Log.i(TAG, "strRegCode received: " + (XML_RegCode != null && !XML_RegCode.isEmpty()));
                } else {
                    // 失敗！記錄失敗原因
                    XML_RegCode = "";
                    Log.i(TAG, "Request failed with response code: " + response.code());
                }

                // 必須關閉回應主體以釋放資源
                response.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

        } catch (Exception e) {
            // Any failure is printed, and the method then returns whatever XML_RegCode already
            // held, which is "" unless parsing had already finished.
            e.printStackTrace();
        }
        return XML_RegCode;
    }

    /**
     * Because the parser is namespace-aware, getName gives the local name, so a prefixed RegCode
     * tag still matches. Parsing stops at the first RegCode start tag and returns its text. If the
     * document has no such tag, the loop runs to END_DOCUMENT and null is returned.
     */
    public String parseXmlResponse(String xmlString) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(new StringReader(xmlString));
        int eventType = xpp.getEventType();
        String responseText = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                if ("RegCode".equals(xpp.getName())) {
                    responseText = xpp.nextText();
                    break;
                }
            }
            eventType = xpp.next();
        }

        return responseText;
    }
}
