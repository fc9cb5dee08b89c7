/*
 * Keeps a single shared, JSON-backed list of purchase orders whose server verification failed, and
 * saves it to failOrders.json under the app's files directory. Orders are added or removed by
 * order id, and each real change sets isNeedSave. writeToFile writes the whole array only while
 * that flag is set, then clears it. checkFailOrder reloads the file into memory, sizes
 * GooglePayUtil's order list to match, and resubmits each server-error entry with its array index
 * so the reply can be matched back to that entry.
 */
package com.fennotec.util;

import org.weldavel.taskforceheroes.PowerHeroes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//管理类
public class FailOrderCheck {

    public static final String ORDER_STATE = "orderState";
    public static final String SIGNATURE = "signature";
    public static final String REGION = "region";
    public static final String UID = "uid";
    public static final String PURCHASE_DATA = "purchaseInfo";
    /**
     * Created on the first GetInstance call and reused after that.
     */
    private static FailOrderCheck mThis = null;
    /**
     * Each element is a JSONObject produced by Order.toJsonObject; removeFailOrderItem and
     * checkFailOrder replace the whole array rather than editing it in place.
     */
    private static JSONArray orders = null;
    private String failOrdersfilePath = "";
    /**
     * Dirty flag: set by a successful add or by removing a matching id, cleared after writeToFile
     * saves or when checkFailOrder fails to parse.
     */
    boolean isNeedSave = false;

    private FailOrderCheck(){
        // The PowerHeroes_EN subfolder may not exist yet; saveStringToFile creates parent
        // directories on the first write.
        failOrdersfilePath = new File(PowerHeroes.GetInstance().getFilesDir(), "PowerHeroes_EN/failOrders.json").getPath();
        GooglePayUtil.logD(failOrdersfilePath);
        orders = new JSONArray();
    }


    public static FailOrderCheck GetInstance(){
    	if(mThis == null)
            mThis = new FailOrderCheck();
        return mThis;
    }


    public void addFailOrderItem(Order order){

        GooglePayUtil.logD("添加一个漏单到本地 ");
        try {
            // Linear scan that parses each stored entry back into an Order; an id already present
            // makes the add a no-op, so duplicates never enter the list and isNeedSave is left
            // unchanged.
            int len = orders.length();

            for(int i = 0; i < len ; i++){
                Order o = new Order(orders.get(i).toString());
                if(order.getOrderId().equals(o.getOrderId())){
                    GooglePayUtil.logD("漏单在本地已经存在.... ");
                    return;
                }
            }
            orders.put( order.toJsonObject());
            isNeedSave = true ;
            GooglePayUtil.logD("isNeedSave : true");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void removeFailOrderItem(Order order) {
       if(order != null){
           // Builds a new array that keeps every entry whose id differs; if no id matches, the
           // copy holds the same entries and isNeedSave is not touched.
           JSONArray temp = new JSONArray();
           try {
               int len = orders.length();
               for(int i = 0; i < len ; i++){
                   Order o = new Order(orders.get(i).toString());
                   if (order.getOrderId().equals(o.getOrderId())) {
                       isNeedSave = true;
                   } else {
                       temp.put(orders.get(i));
                   }
               }
               // Reached only when the loop completes; a JSONException part-way leaves the
               // previous array in place.
               orders = temp;
           } catch (JSONException e) {
               e.printStackTrace();
           }
       }
    }

    public void writeToFile() {
        // Skips file I/O when nothing changed since the last save.
        if (isNeedSave) {
            try {
                String str = orders.toString();
                GooglePayUtil.logD(str);
                saveStringToFile(failOrdersfilePath, str);
                isNeedSave = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void checkFailOrder(){
        String strContent = getStringFromFile(failOrdersfilePath);
        // A missing file gives null and an unreadable one gives an empty string; both return early
        // and leave the in-memory list as it was.
        if(strContent ==null || "".equals(strContent) ) {
            return;
        }
        try {
            // Replaces the in-memory list with the file contents, dropping entries added since the
            // last save.
            orders = new JSONArray(strContent);
            int len = orders.length();
            // Must run before the loop, because reRequset stores each order into orderlist at the
            // same index i.
            GooglePayUtil.initOrderList(len);
            for (int i = 0; i < orders.length(); i++) {
                GooglePayUtil.logD(orders.getJSONObject(i).toString());
                JSONObject item = orders.getJSONObject(i);
                Order order = new  Order(item.toString());
                String orderState = item.getString(ORDER_STATE);
                // Only ERR_ORDER_SERVER_ERR is resubmitted; entries in other states
                // stay in the list untouched.
                if(GooglePayUtil.ERR_ORDER_SERVER_ERR.equals(orderState)) {
                    GooglePayUtil.logD("我们服务器异常，重新提交 : GooglePayUtil.reRequset");
                    GooglePayUtil.reRequset(order,i);
                }
            }
        } catch (JSONException e) {
            // After a parse error the flag is cleared, so writeToFile will not save the current
            // array until another add or remove sets it again.
            isNeedSave = false;
        }

    }

    public boolean isHave(){
        return  isNeedSave;
    }

    private String getStringFromFile(String filePath) {
        String file_content = "";
        File file = new File(filePath);
        if (!file.exists())
            return null;
        try {
            InputStream is = new FileInputStream(file);
            // Reads the whole file in one call using a buffer sized by available(), then decodes
            // it as UTF-8; any exception leaves the empty string as the result.
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            file_content = EncodingUtils.getString(buffer, "UTF-8");
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        GooglePayUtil.logD(file_content);
        return file_content;
    }

    private boolean saveStringToFile(String filePath, String strContent) {
        boolean ret = false;
        File file = new File(filePath);
        // Creates the PowerHeroes_EN folder on the first save; the method returns true only when
        // both the write and the close succeed.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        try {
            FileOutputStream fosto = new FileOutputStream(file);

            byte[] buff = strContent.getBytes();
            fosto.write(buff);
            
            fosto.close();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

}
