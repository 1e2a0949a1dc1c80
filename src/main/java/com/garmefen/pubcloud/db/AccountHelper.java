/*
 * Static helpers that read and write the account, module and function tables of the local SQLite
 * store, always through the KndNodDatabase singleton, plus one network call for device
 * registration. Modules live in mdatas, and their functions live in fdatas, linked by mid;
 * standalone functions are stored with mid '-1'. insertDataBaseByParseJSONStr loads a full server
 * payload, and updateDataBaseByParseJSONStr applies add/del/update diffs driven by the K1 and K2
 * fields. Both then apply the optional sdatas sort orders, and they must run after the rows exist,
 * because the sort pass only updates rows. The readers rebuild Module and ModuleFunc entities or a
 * JSON version snapshot from the same rows, mostly by column position.
 */
package com.garmefen.pubcloud.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.selvono.cagr.app.XsimpleAppContext;
import com.selvono.cagr.util.AppUtil;
import com.selvono.cagr.util.PubConstant;
import com.garmefen.pubcloud.entity.AccountData;
import com.garmefen.pubcloud.entity.CommonInfo;
import com.garmefen.pubcloud.entity.Module;
import com.garmefen.pubcloud.entity.ModuleFunc;
import com.evterio.access.util.Util;
import com.evterio.net.entity.PubURL;
import com.evterio.net.manager.RequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库操作
 * 
 * 
 */
public class AccountHelper {

   /**
    * 查看账号信息
    * @param context
    * @return
    */
    public static boolean hasAccount(Context context) {
        // An aggregate count always returns exactly one row, so the answer depends only on whether
        // that count exceeds zero.
        String sql = "select count(*) from userInfo where isme='1'";
        Cursor c = KndNodDatabase.getInstance(context).rawQuery(sql);
        // This short-circuits: an empty cursor makes moveToFirst false, so getInt is never reached
        // and the result is false.
        boolean hasData = (c != null && c.moveToFirst() && c.getInt(0) > 0);
        c.close();
        return hasData;
    }
   /**
    * 根据账号信息，判断本地是否已经创建了账号
    * @param context
    * @param mAccount
    * @return
    */
    public static boolean isExist(Context context, String mAccount) {
        try {
            // The account is bound as a parameter rather than concatenated. Because String.valueOf
            // turns a null reference into the text "null", a null account only matches a row
            // holding that literal text.
            String sql = "select * from userInfo where isme='1' and uaccount=?";
            Cursor c = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(sql, new String[] { String.valueOf(mAccount) });
            boolean hasData = false;
            if (null == c) {
                hasData = false;
            } else {
                // getCount covers every matching row, so one match or several duplicate matches
                // both give true.
                if (c.getCount() > 0) {
                    hasData = true;
                } else {
                    hasData = false;
                }
            }
            c.close();
            return hasData;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 根据主键id查询数据库中是否存在数据
     * @param context
     * @param id
     * @return
     */
    public static boolean isExistById(Context context, String id) {
        // This matches on the id column alone and ignores the isme flag, so it also finds rows for
        // accounts other than the current one.
        String sql = "select * from userInfo where id=?";
        Cursor c = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(sql, new String[] { String.valueOf(id) });
        boolean hasData = (c != null && c.getCount() > 0);
        c.close();
        return hasData;
    }

    /**
     * 查询当前账号的数据
     * @param context
     * @return
     * @throws JSONException
     */
    public static AccountData findCurrentAccountData(Context context) throws JSONException {
        // This builds a version snapshot: one entry per module with mid, mversion and an items
        // array of {fid, zipver, fversion}, plus a separate array for the standalone functions.
        AccountData accountData = new AccountData();
        String moduleSql = "select * from mdatas";
        Cursor moduleCursor = KndNodDatabase.getInstance(context).rawQuery(moduleSql);
        JSONArray array = new JSONArray();
        while(moduleCursor.moveToNext()){
            JSONObject obj = new JSONObject();
            // Columns are read by position, with 0 as mid and 6 as mversion. Any change to the
            // mdatas column order changes what is reported here.
            obj.put("mid",moduleCursor.getString(0));
            obj.put("mversion",moduleCursor.getString(6));
            String mid = moduleCursor.getString(0);
            String funcSql = "select * from fdatas where mid=?";
            // One extra query runs per module, so N modules cost N+1 queries. The inner cursor is
            // closed before the next module is read.
            Cursor funcCursor = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(funcSql, new String[] { String.valueOf(mid) });
            JSONArray mjJsonArray = new JSONArray();
            while(funcCursor.moveToNext()){
                JSONObject funcObject = new JSONObject();
                // Positions 0, 4 and 8 are the same fid, zipver and fversion columns that
                // getModule maps by position.
                funcObject.put("fid",funcCursor.getString(0));
                funcObject.put("zipver",funcCursor.getString(4));
                funcObject.put("fversion",funcCursor.getString(8));
                mjJsonArray.put(funcObject);
            }
            funcCursor.close();
            obj.put("items",mjJsonArray);
            array.put(obj);
        }
        moduleCursor.close();
        // For example, one module "m1" at version "2" holding function "f1" yields
        // [{"mid":"m1","mversion":"2","items":[{"fid":"f1","zipver":...,"fversion":...}]}].
        accountData.setmDatas(array);

        // Both parse methods store the top-level fdatas entries with mid '-1', so this picks up
        // exactly those entries and no module-owned function.
        String funcSql = "select * from fdatas where  mid='-1'";
        Cursor funcCursor = KndNodDatabase.getInstance(context).rawQuery(funcSql);
        JSONArray mjJsonArray = new JSONArray();
        while(funcCursor.moveToNext()){
            JSONObject object = new JSONObject();
            object.put("fid",funcCursor.getString(0));
            object.put("zipver",funcCursor.getString(4));
            object.put("fversion",funcCursor.getString(8));
            mjJsonArray.put(object);
        }
        funcCursor.close();
        accountData.setfDatas(mjJsonArray);
        return accountData;
    }

    /**
     * Returns the newmsg count of the function with the given funckey. If several rows share the
     * key, the last row read wins, and the result is 0 when nothing matches or the query throws.
     */
    public static int searchFuncKeyMsg(Context context, String funKey) {
        Cursor cursor = null;
        int newmsg = 0;
        // In SQLite, "==" is the same equality test as "=".
        String sql = "select newmsg from fdatas where funckey ==?";
        try {
            cursor = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(sql, new String[] { String.valueOf(funKey) });
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    newmsg = cursor.getInt(cursor.getColumnIndex("newmsg"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return newmsg;
    }

    /**
     * Overwrites newmsg on every fdatas row whose funckey matches. It affects zero rows when none
     * match, and any exception is printed and swallowed.
     */
    public static void updateModuleNumber(Context context, String funckey, int num) {
        try {
            ContentValues itemValues = new ContentValues();
            itemValues.put("newmsg", num);
            KndNodDatabase.getInstance(context).update("fdatas", itemValues, "funckey=?", new String[] { funckey });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询未读消息数量
     * @param context
     * @return
     */
    public static int findMsgCount(Context context) {
        // Sums newmsg only over functions whose mid appears in mdatas. Standalone '-1' functions
        // therefore add nothing unless a module row with mid '-1' exists.
        Cursor moduleCursor = null;
        Cursor funcCursor = null;
        int num = 0;
        try {
            String moduleSql = "select mid from mdatas";
            KndNodDatabase database = KndNodDatabase.getInstance(context);
            moduleCursor = database.rawQuery(moduleSql);
            if (null != moduleCursor) {
                while (moduleCursor.moveToNext()) {
                    String mid = moduleCursor.getString(0);
                    String funcSql = "select funckey,newmsg from fdatas where mid=?;";
                    // The same variable is reused for each module's cursor. It is closed after
                    // each inner loop, and the finally block covers an exception thrown partway
                    // through one.
                    funcCursor = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(funcSql, new String[] { String.valueOf(mid) });
                    if (null != funcCursor) {
                        while (funcCursor.moveToNext()) {
                            funcCursor.getString(funcCursor.getColumnIndex("funckey"));
                            // For example, module A with functions holding 2 and 0 and module B
                            // with one holding 3 give a total of 5.
                            num += funcCursor.getInt(funcCursor.getColumnIndex("newmsg"));
                        }
                        funcCursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != moduleCursor) {
                moduleCursor.close();
            }
            if (null != funcCursor) {
                funcCursor.close();
            }
        }
        return num;
    }

    /**
     * 查询模块实体
     * @param context
     * @param title
     * @return
     */
    public static Module getModule(Context context, String title) {
        // When no module has this title, an empty Module comes back. When several share it, only
        // the first row is used.
        Module module = new Module();
        String sql = "select * from mdatas where mtitle=?";
        Cursor c = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(sql, new String[] { String.valueOf(title) });
        if (c.moveToNext()) {
            String mid = c.getString(0);
            // Column 3 of mdatas is taken as the module title, the same position findMeModule
            // uses.
            module.setModuleTitle(c.getString(3));
            String funcSql = "select * from fdatas where mid=?";
            Cursor funcCursor = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(funcSql, new String[] { String.valueOf(mid) });
            List<ModuleFunc> mFuncs = new ArrayList<ModuleFunc>();
            while (funcCursor.moveToNext()) {
                ModuleFunc moduleFunc = new ModuleFunc();
                moduleFunc.setFid(funcCursor.getString(0));
                moduleFunc.setZip(funcCursor.getString(1));
                moduleFunc.setK2(funcCursor.getString(2));
                moduleFunc.setFtitle(funcCursor.getString(3));
                moduleFunc.setZipver(funcCursor.getString(4));
                moduleFunc.setFicon(funcCursor.getString(5));
                moduleFunc.setEnftitle(funcCursor.getString(6));
                moduleFunc.setInterfaceUrl(funcCursor.getString(7));
                moduleFunc.setFversion(funcCursor.getString(8));
                moduleFunc.setFunckey(funcCursor.getString(9));
                // newmsg is looked up by name instead of position, so it does not depend on where
                // the column sits in the table.
                moduleFunc.setNewmag(funcCursor.getInt(funcCursor.getColumnIndex("newmsg")));
                mFuncs.add(moduleFunc);
            }
            module.setModuleFuncs(mFuncs);
            funcCursor.close();
        }
        c.close();
        return module;
    }

    /**
     * The workspace value "我" selects only the module whose moduleKey is KND_V3_ME, and any other
     * value, null included, selects every other module.
     */
    public static List<Module> findMeModule(Context context,String workSpace) {
        String moduleSql;
        if ("我".equals(workSpace)) {
            moduleSql = "select * from mdatas where moduleKey == 'KND_V3_ME'";
        } else {
            moduleSql = "select * from mdatas where moduleKey != 'KND_V3_ME'";
        }
        Cursor moduleCursor = KndNodDatabase.getInstance(context).rawQuery(moduleSql);
        List<Module> modules = new ArrayList<Module>();
        while (moduleCursor.moveToNext()) {
            Module module = new Module();
            module.setModuleTitle(moduleCursor.getString(3));
            String mid = moduleCursor.getString(0);
            module.setmId(mid);
            // Only functions whose fstatus, compared case-insensitively, is USABLE or ENABLE are
            // listed. For example, 'Usable' passes, while 'publicPackage' rows (see
            // findAllHideModule) are left out.
            String funcSql = "select * from fdatas where (upper(fstatus)='USABLE' or upper(fstatus)='ENABLE') and mid=?";
            Cursor funcCursor = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(funcSql, new String[] { String.valueOf(mid) });
            List<ModuleFunc> mFuncs = new ArrayList<ModuleFunc>();
            while (funcCursor.moveToNext()) {
                ModuleFunc moduleFunc = new ModuleFunc();
                moduleFunc.setFid(funcCursor.getString(0));
                moduleFunc.setZip(funcCursor.getString(1));
                moduleFunc.setK2(funcCursor.getString(2));
                moduleFunc.setFtitle(funcCursor.getString(3));
                moduleFunc.setZipver(funcCursor.getString(4));
                moduleFunc.setFicon(funcCursor.getString(5));
                moduleFunc.setEnftitle(funcCursor.getString(6));
                moduleFunc.setInterfaceUrl(funcCursor.getString(7));
                moduleFunc.setFversion(funcCursor.getString(8));
                moduleFunc.setFunckey(funcCursor.getString(9));
                moduleFunc.setNewmag(funcCursor.getInt(funcCursor.getColumnIndex("newmsg")));
                moduleFunc.setFstatus(funcCursor.getString(funcCursor.getColumnIndex("fstatus")));
                moduleFunc.setFsort(funcCursor.getString(funcCursor.getColumnIndex("fsort")));
                mFuncs.add(moduleFunc);
            }
            funcCursor.close();
            if (!"我".equals(workSpace)) {
                // Outside the "我" workspace, every module gets one extra trailing item built from
                // the title "更多应用" instead of from a row, even when the module has no functions.
                mFuncs.add(new ModuleFunc("更多应用"));
            }
            module.setModuleFuncs(mFuncs);
            modules.add(module);
        }
        moduleCursor.close();
        return modules;
    }


    /**
     * Lists functions whose fstatus is exactly 'publicPackage' (case-sensitive), from any module
     * and also from the standalone '-1' entries.
     */
    public static List<ModuleFunc> findAllHideModule(Context context) {
        String sql = "select * from fdatas where fstatus='publicPackage'";
        Cursor c = KndNodDatabase.getInstance(context).rawQuery(sql);
        List<ModuleFunc> mFuncs = new ArrayList<ModuleFunc>();
        while (c.moveToNext()) {
            ModuleFunc moduleFunc = new ModuleFunc();
            moduleFunc.setFid(c.getString(0));
            moduleFunc.setZip(c.getString(1));
            moduleFunc.setK2(c.getString(2));
            moduleFunc.setFtitle(c.getString(3));
            moduleFunc.setZipver(c.getString(4));
            moduleFunc.setFicon(c.getString(5));
            moduleFunc.setEnftitle(c.getString(6));
            moduleFunc.setInterfaceUrl(c.getString(7));
            moduleFunc.setFversion(c.getString(8));
            moduleFunc.setFunckey(c.getString(9));
            moduleFunc.setNewmag(c.getInt(c.getColumnIndex("newmsg")));
            moduleFunc.setFstatus(c.getString(c.getColumnIndex("fstatus")));
            mFuncs.add(moduleFunc);
        }
        c.close();
        return mFuncs;
    }

    /**
     * 清空所有数据
     * @param c
     */
    public static void emptyAllData(Context c) {
        // The five tables userInfo, roleInfos, mdatas, fdatas and commonInfos are emptied, while
        // topicInfo, which searchChatMessage reads, is not touched.
        String sql1 = "DELETE FROM userInfo;";
        String sql2 = "DELETE FROM roleInfos;";
        String sql3 = "DELETE FROM mdatas;";
        String sql4 = "DELETE FROM fdatas;";
        String sql5 = "DELETE FROM commonInfos;";
        // The deletes run as separate statements, and no transaction is opened here. A failure
        // partway through therefore leaves the earlier tables already empty.
        KndNodDatabase.getInstance(c).execSQL(sql1);
        KndNodDatabase.getInstance(c).execSQL(sql2);
        KndNodDatabase.getInstance(c).execSQL(sql3);
        KndNodDatabase.getInstance(c).execSQL(sql4);
        KndNodDatabase.getInstance(c).execSQL(sql5);
    }

    /**
     * JSON数据解析，并将解析后的数据插入到数据库中
     * @param moduleInfos
     * @param c
     * @throws JSONException
     */
    public static void insertDataBaseByParseJSONStr(JSONObject moduleInfos, Context c) throws JSONException {
        // This constant is written into the id column of every inserted module row and every
        // standalone function row.
        String id = "test";
        String mid;
        // A full load inserts everything without checking for existing rows. org.json getString
        // throws when a key is missing, which stops the load but leaves the rows already inserted
        // in place.
        if (moduleInfos.has("mdatas")) {
            JSONArray mDatasJSONArray = moduleInfos.getJSONArray("mdatas");
            for (int i = 0; i < mDatasJSONArray.length(); i++) {
                JSONObject object = mDatasJSONArray.getJSONObject(i);
                ContentValues mdatasvalues = new ContentValues();
                // mid is kept so that each of this module's items can be linked to it.
                mid = object.getString("mid");
                mdatasvalues.put("mid", mid);
                mdatasvalues.put("K1", object.getString("K1"));
                mdatasvalues.put("enmtitle", object.getString("enmtitle"));
                mdatasvalues.put("mtitle", object.getString("mtitle"));
                mdatasvalues.put("moduleKey", object.getString("moduleKey"));
                mdatasvalues.put("micon", object.getString("micon"));
                mdatasvalues.put("mversion", object.getString("mversion"));
                mdatasvalues.put("id", id);
                // msort starts blank and is filled only by the sdatas sort pass further down.
                mdatasvalues.put("msort","");
                KndNodDatabase.getInstance(c).insert("mdatas", mdatasvalues);

                // Every module must carry an items array, and a missing one throws JSONException.
                JSONArray mDatasItemJSONArray = object.getJSONArray("items");
                for (int j = 0; j < mDatasItemJSONArray.length(); j++) {
                    JSONObject objItem = mDatasItemJSONArray.getJSONObject(j);
                    ContentValues itemValues = new ContentValues();
                    itemValues.put("fid", objItem.getString("fid"));
                    itemValues.put("zip", objItem.getString("zip"));
                    itemValues.put("K2", objItem.getString("K2"));
                    itemValues.put("ftitle", objItem.getString("ftitle"));
                    itemValues.put("fstatus", objItem.getString("fstatus"));
                    itemValues.put("zipver", objItem.getString("zipver"));
                    itemValues.put("ficon", objItem.getString("ficon"));
                    itemValues.put("enftitle", objItem.getString("enftitle"));
                    itemValues.put("interfaceUrl", objItem.getString("interfaceUrl"));
                    itemValues.put("fversion", objItem.getString("fversion"));
                    itemValues.put("funckey", objItem.getString("funckey"));
                    itemValues.put("zipsize", objItem.getString("zipsize"));
                    itemValues.put("fsort",objItem.getString("fsort"));
                    // The parent module's mid is the link that getModule, findMeModule and
                    // findMsgCount use to find these functions.
                    itemValues.put("mid", mid);
                    KndNodDatabase.getInstance(c).insert("fdatas", itemValues);
                }
            }
        }
        
        // Top-level fdatas entries become standalone functions with mid '-1'. Unlike module items,
        // they get no fsort value here.
        if (moduleInfos.has("fdatas")) {
            JSONArray fDatasJSONArray = moduleInfos.getJSONArray("fdatas");
            for (int i = 0; i < fDatasJSONArray.length(); i++) {
                JSONObject object = fDatasJSONArray.getJSONObject(i);
                ContentValues fdatasValues = new ContentValues();
                fdatasValues.put("fid", object.getString("fid"));
                fdatasValues.put("zip", object.getString("zip"));
                fdatasValues.put("K2", object.getString("K2"));
                fdatasValues.put("ftitle", object.getString("ftitle"));
                fdatasValues.put("fstatus", object.getString("fstatus"));
                fdatasValues.put("zipver", object.getString("zipver"));
                fdatasValues.put("ficon", object.getString("ficon"));
                fdatasValues.put("enftitle", object.getString("enftitle"));
                fdatasValues.put("interfaceUrl", object.getString("interfaceUrl"));
                fdatasValues.put("fversion", object.getString("fversion"));
                fdatasValues.put("funckey", object.getString("funckey"));
                fdatasValues.put("zipsize", object.getString("zipsize"));
                fdatasValues.put("mid", "-1");
                fdatasValues.put("id", id);
                KndNodDatabase.getInstance(c).insert("fdatas", fdatasValues);
            }
        }

        // sdatas is optional. Each entry gives a module's msort and its items' fsort values.
        JSONArray ja_sdatas;
        if (moduleInfos.has("sdatas")) {
            ja_sdatas = moduleInfos.getJSONArray("sdatas");
        } else {
            ja_sdatas = null;
        }
        if (ja_sdatas != null) {
            int m_len = ja_sdatas.length();
            for (int s = 0; s < m_len; s++) {
                JSONObject js_sdatas = ja_sdatas.getJSONObject(s);
                String s_mid = js_sdatas.getString("mid");
                String msort = js_sdatas.getString("msort");
                // The sort values are only UPDATEs, so they must come after the inserts above.
                // Applied to a module or function that is not stored, they change nothing.
                updateModulettionSort(c, s_mid, msort);
                JSONArray ja_items = js_sdatas.getJSONArray("items");
                int f_len = ja_items.length();
                for (int f = 0; f < f_len; f++) {
                    JSONObject jo_item = ja_items.getJSONObject(f);
                    String f_id = jo_item.getString("fid");
                    String f_sort = jo_item.getString("fsort");
                    updateFunctionSort(c, f_id, f_sort);
                }
            }
        }
    }

    /**
     * Sets msort on every mdatas row with this mid, and it is a no-op when no row matches.
     */
    private static void updateModulettionSort(Context c, String mid, String msort) {
        ContentValues values = new ContentValues();
        values.put("msort",msort);
        KndNodDatabase.getInstance(c).update("mdatas",values,"mid=?",new String[]{mid});
    }

    /**
     * Sets fsort on every fdatas row with this fid, whichever module it belongs to.
     */
    private static void updateFunctionSort(Context c, String fid,String fsort) {
        ContentValues values = new ContentValues();
        values.put("fsort", fsort);
        KndNodDatabase.getInstance(c).update("fdatas", values, "fid=?", new String[]{fid});
    }

    /**
     * 根据JSON数据，更新本地数据库
     * @param moduleInfos
     * @param c
     * @throws JSONException
     */
    public static void updateDataBaseByParseJSONStr(JSONObject moduleInfos, Context c) throws JSONException {
        // Applies a diff. K1 on each module and K2 on each function choose whether that entry is
        // added, deleted or updated.
        String id = "test";
        String mid;
       
        if (moduleInfos.has("mdatas")) {
            JSONArray mDatasJSONArray = moduleInfos.getJSONArray("mdatas");
            for (int i = 0; i < mDatasJSONArray.length(); i++) {
                JSONObject object = mDatasJSONArray.getJSONObject(i);
                mid = object.getString("mid");
                String K1 = object.getString("K1");
               
                // K1 "add" inserts the module and all of its items exactly as the full load does,
                // with no check for an existing mid.
                if (K1.equals("add")) {//模块添加
                    ContentValues mdatasvalues = new ContentValues();
                    mdatasvalues.put("mid", mid);
                    mdatasvalues.put("K1", K1);
                    mdatasvalues.put("enmtitle", object.getString("enmtitle"));
                    mdatasvalues.put("mtitle", object.getString("mtitle"));
                    mdatasvalues.put("moduleKey", object.getString("moduleKey"));
                    mdatasvalues.put("micon", object.getString("micon"));
                    mdatasvalues.put("mversion", object.getString("mversion"));
                    mdatasvalues.put("id", id);
                    KndNodDatabase.getInstance(c).insert("mdatas", mdatasvalues);

                    JSONArray mDatasItemJSONArray = object.getJSONArray("items");
                    for (int j = 0; j < mDatasItemJSONArray.length(); j++) {
                        JSONObject objItem = mDatasItemJSONArray.getJSONObject(j);
                        ContentValues itemValues = new ContentValues();
                        itemValues.put("fid", objItem.getString("fid"));
                        itemValues.put("zip", objItem.getString("zip"));
                        itemValues.put("K2", objItem.getString("K2"));
                        itemValues.put("ftitle", objItem.getString("ftitle"));
                        itemValues.put("fstatus", objItem.getString("fstatus"));
                        itemValues.put("zipver", objItem.getString("zipver"));
                        itemValues.put("ficon", objItem.getString("ficon"));
                        itemValues.put("enftitle", objItem.getString("enftitle"));
                        itemValues.put("interfaceUrl", objItem.getString("interfaceUrl"));
                        itemValues.put("fversion", objItem.getString("fversion"));
                        itemValues.put("funckey", objItem.getString("funckey"));
                        itemValues.put("zipsize", objItem.getString("zipsize"));
                        itemValues.put("fsort",objItem.getString("fsort"));
                        itemValues.put("mid", mid);
                        KndNodDatabase.getInstance(c).insert("fdatas", itemValues);
                    }
                }
                else if (K1.equals("del")) {//删除
                    // K1 "del" removes the module and every function linked to it by mid. The
                    // module's items array is not read in this case.
                    KndNodDatabase.getInstance(c).delete("mdatas", "mid=?", new String[] { mid });
                    KndNodDatabase.getInstance(c).delete("fdatas", "mid=?", new String[] { mid });
                }
                else{//更新
                    // Any K1 other than add and del falls through to here. Only "update" rewrites
                    // the module row, but the item diff below runs for every such value; for
                    // example, K1 "none" leaves the module unchanged and still applies its items.
                    if(K1.equals("update")){
                        ContentValues mdatasvalues = new ContentValues();
                        mdatasvalues.put("K1", K1);
                        mdatasvalues.put("enmtitle", object.getString("enmtitle"));
                        mdatasvalues.put("mtitle", object.getString("mtitle"));
                        mdatasvalues.put("moduleKey", object.getString("moduleKey"));
                        mdatasvalues.put("micon", object.getString("micon"));
                        mdatasvalues.put("mversion", object.getString("mversion"));
                        KndNodDatabase.getInstance(c).update("mdatas", mdatasvalues, "mid=?", new String[] { mid });
                    }

                    JSONArray mDatasItemJSONArray = object.getJSONArray("items");
                    for (int j = 0; j < mDatasItemJSONArray.length(); j++) {
                        JSONObject objItem = mDatasItemJSONArray.getJSONObject(j);
                        String fid = objItem.getString("fid");
                        String K2 = objItem.getString("K2");
                        // The three K2 checks are independent ifs, so a K2 value other than add,
                        // del or update leaves that item untouched.
                        if(K2.equals("add")){//添加
                            ContentValues itemValues = new ContentValues();
                            itemValues.put("fid", fid);
                            itemValues.put("zip", objItem.getString("zip"));
                            itemValues.put("K2", objItem.getString("K2"));
                            itemValues.put("ftitle", objItem.getString("ftitle"));
                            itemValues.put("fstatus", objItem.getString("fstatus"));
                            itemValues.put("zipver", objItem.getString("zipver"));
                            itemValues.put("ficon", objItem.getString("ficon"));
                            itemValues.put("enftitle", objItem.getString("enftitle"));
                            itemValues.put("interfaceUrl", objItem.getString("interfaceUrl"));
                            itemValues.put("fversion", objItem.getString("fversion"));
                            itemValues.put("funckey", objItem.getString("funckey"));
                            itemValues.put("zipsize", objItem.getString("zipsize"));
                            itemValues.put("fsort",objItem.getString("fsort"));
                            itemValues.put("mid", mid);
                            KndNodDatabase.getInstance(c).insert("fdatas", itemValues);
                        }
                        if(K2.equals("del")){//删除
                            KndNodDatabase.getInstance(c).delete("fdatas", "fid=?", new String[] { fid });
                        }
                        if(K2.equals("update")){//更新
                            String zip = objItem.getString("zip");
                            // Here zipver is optional. When it is missing, the empty string is
                            // compared and then stored as the new zip version.
                            String zipver = "";
                            if (objItem.has("zipver")) {
                                zipver = objItem.getString("zipver");
                            }
                            // The stored row is read before it is overwritten, so that the old zip
                            // version can be compared with the new one.
                            ModuleFunc mFunc = getModuleFunc(c, fid);
                            Log.d("ee", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>new  func zipVersion:" + zipver);
                            Log.d("ee", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>old  func zipVersion:" + mFunc.getZipver());
                            // When the zip version changes, for example from stored "1.0" to
                            // incoming "1.1", the key named by the zip value is set to "update" in
                            // the app context store. This marks that package as changed.
                            if (zipver != null && !zipver.equals(mFunc.getZipver())) {
                                XsimpleAppContext.getInstance().putString(zip, "update");
                            }
                            ContentValues itemValues = new ContentValues();
                            itemValues.put("zip", zip);
                            itemValues.put("zipver", zipver);
                            itemValues.put("K2", objItem.getString("K2"));
                            itemValues.put("ftitle", objItem.getString("ftitle"));
                            itemValues.put("fstatus", objItem.getString("fstatus"));
                            itemValues.put("ficon", objItem.getString("ficon"));
                            itemValues.put("enftitle", objItem.getString("enftitle"));
                            itemValues.put("interfaceUrl", objItem.getString("interfaceUrl"));
                            itemValues.put("fversion", objItem.getString("fversion"));
                            itemValues.put("funckey", objItem.getString("funckey"));
                            itemValues.put("zipsize", objItem.getString("zipsize"));
                            itemValues.put("fsort",objItem.getString("fsort"));
                            // The function is rewritten under the mid of the module currently
                            // being processed.
                            itemValues.put("mid", mid);
                            KndNodDatabase.getInstance(c).update("fdatas", itemValues, "fid=?", new String[] { fid });
                        }
                    }
                }
                
            }
        }
        // Top-level functions are diffed the same way, but they keep mid '-1' and are stored
        // without fsort.
        if (moduleInfos.has("fdatas")) {
            JSONArray fDatasJSONArray = moduleInfos.getJSONArray("fdatas");
            for (int i = 0; i < fDatasJSONArray.length(); i++) {
                JSONObject object = fDatasJSONArray.getJSONObject(i);
                String fid = object.getString("fid");
                String K2 = object.getString("K2");
                if (K2.equals("add")) {
                    ContentValues fdatasValues = new ContentValues();
                    fdatasValues.put("fid", object.getString("fid"));
                    fdatasValues.put("zip", object.getString("zip"));
                    fdatasValues.put("K2", object.getString("K2"));
                    fdatasValues.put("ftitle", object.getString("ftitle"));
                    fdatasValues.put("fstatus", object.getString("fstatus"));
                    fdatasValues.put("zipver", object.getString("zipver"));
                    fdatasValues.put("ficon", object.getString("ficon"));
                    fdatasValues.put("enftitle", object.getString("enftitle"));
                    fdatasValues.put("interfaceUrl", object.getString("interfaceUrl"));
                    fdatasValues.put("fversion", object.getString("fversion"));
                    fdatasValues.put("funckey", object.getString("funckey"));
                    fdatasValues.put("zipsize", object.getString("zipsize"));
                    fdatasValues.put("mid", "-1");
                    fdatasValues.put("id", id);
                    KndNodDatabase.getInstance(c).insert("fdatas", fdatasValues);
                }
                if(K2.equals("del")){//删除
                    KndNodDatabase.getInstance(c).delete("fdatas", "fid=?", new String[] { fid });
                }
                if(K2.equals("update")){//更新
                    String zip = object.getString("zip");
                    // Unlike the module path, zipver is required here, and a missing value throws
                    // JSONException.
                    String zipver = object.getString("zipver");
                    ModuleFunc mFunc = getModuleFunc(c, fid);
                    Log.d("ee", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>new  func zipVersion:" + zipver);
                    Log.d("ee", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>old  func zipVersion:" + mFunc.getZipver());
                    // This uses the same package-change flag as the module path: a differing
                    // stored zip version marks the zip key with "update".
                    if (!mFunc.getZipver().equals(zipver)) {
                        XsimpleAppContext.getInstance().putString(zip, "update");
                    }
                    ContentValues fdatasValues = new ContentValues();
                    fdatasValues.put("zip", zip);
                    fdatasValues.put("zipver", zipver);
                    fdatasValues.put("K2", object.getString("K2"));
                    fdatasValues.put("ftitle", object.getString("ftitle"));
                    fdatasValues.put("fstatus", object.getString("fstatus"));
                    fdatasValues.put("ficon", object.getString("ficon"));
                    fdatasValues.put("enftitle", object.getString("enftitle"));
                    fdatasValues.put("interfaceUrl", object.getString("interfaceUrl"));
                    fdatasValues.put("fversion", object.getString("fversion"));
                    fdatasValues.put("funckey", object.getString("funckey"));
                    fdatasValues.put("zipsize", object.getString("zipsize"));
                    // The mid stays '-1', so an updated standalone function is not moved under any
                    // module.
                    fdatasValues.put("mid", "-1");
                    KndNodDatabase.getInstance(c).update("fdatas", fdatasValues, "fid=?", new String[] { fid });
                }
            }
        }
        // The sort pass runs after the diff, so functions added just above receive their fsort and
        // msort too.
        JSONArray ja_sdatas;
        if(moduleInfos.has("sdatas")){
             ja_sdatas = moduleInfos.getJSONArray("sdatas");
        }else{
             ja_sdatas = null;
        }

        if (ja_sdatas != null) {
            int m_len = ja_sdatas.length();

            for (int s = 0; s < m_len; s++) {
                JSONObject js_sdatas = ja_sdatas.getJSONObject(s);
                String s_mid = js_sdatas.getString("mid");
                String msort = js_sdatas.getString("msort");
                updateModulettionSort(c, s_mid, msort);
                JSONArray ja_items = js_sdatas.getJSONArray("items");
                int f_len = ja_items.length();
                for (int f = 0; f < f_len; f++) {
                    JSONObject jo_item = ja_items.getJSONObject(f);
                    String f_id = jo_item.getString("fid");
                    String f_sort = jo_item.getString("fsort");
                    updateFunctionSort(c, f_id, f_sort);
                }
            }
        }
    }

    /**
     * 查询Common数据
     * @param c
     * @return
     */
    public static CommonInfo findCommonInfo(Context c) {
        // Only the first commonInfos row is read. Columns 1 to 3 are mapped by position, and an
        // empty table yields an unfilled CommonInfo.
        String sql = "select * from commonInfos";
        Cursor cursor = KndNodDatabase.getInstance(c).rawQuery(sql);
        CommonInfo commonInfo = new CommonInfo();
        if (cursor.moveToNext()) {
            commonInfo.setFuncIpAddress(cursor.getString(1));
            commonInfo.setZipVersion(cursor.getString(2));
            commonInfo.setZipAddress(cursor.getString(3));
        }
        cursor.close();
        return commonInfo;
    }
    
    /**
     * 根据ID搜索一个功能
     * @param context
     * @param id
     * @return
     */
    public static ModuleFunc getModuleFunc(Context context, String id) {
        // Only fid, zip, K2, ftitle, zipver, ficon and interfaceUrl are filled in. The other
        // fields stay unset, and everything stays unset when no fid matches.
        ModuleFunc moduleFunc = new ModuleFunc();
        String sql = "select * from fdatas where fid=?";
        Cursor c = KndNodDatabase.getInstance(context).getSQLiteDatabase().rawQuery(sql, new String[] { String.valueOf(id) });
        if (c.moveToNext()) {
            moduleFunc.setFid(c.getString(0));
            moduleFunc.setZip(c.getString(1));
            moduleFunc.setK2(c.getString(2));
            moduleFunc.setFtitle(c.getString(3));
            moduleFunc.setZipver(c.getString(4));
            moduleFunc.setFicon(c.getString(5));
            moduleFunc.setInterfaceUrl(c.getString(7));
        }
        c.close();
        return moduleFunc;
    }

    /**
     * Returns the topicId stored for this login/receiver pair. The last matching row wins, and the
     * result is null when none matches or the query throws.
     */
    public static String searchChatMessage(Context context,String loginId,String receverId){
        Cursor cursor = null;
        String topicId = null;
        try {
            SQLiteDatabase database = KndNodDatabase.getInstance(context).getSQLiteDatabase();
            cursor = database.query("topicInfo",new String[]{"topicId"},"loginId=? and receverId=?",new String[]{loginId,receverId},null,null,null);
            if (null != cursor) {
                while (cursor.moveToNext()){
                    topicId = cursor.getString(cursor.getColumnIndex("topicId"));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if (null != cursor){
                cursor.close();
            }
        }
        return topicId;
    }


    /**
     * Sends this device's details to the registration endpoint. On success, the returned regTime
     * is stored so that the next registration can send it back.
     */
    public static void accountRegist(final Context c) {
        // The stored user name serves both as the userId sent to the server and as the store key
        // for regTime, and it defaults to "".
        final String userId = XsimpleAppContext.getInstance().getString(PubConstant.USER_NAME_KEY, "");
        RequestTask requestTask = new RequestTask(c,
                new RequestTask.RequestListener() {

                    @Override
                    public void responseResult(JSONObject jsonObject) {
                        Log.e("用户注册成功====", "" + jsonObject.toString());
                        // regTime is stored under the user name itself; a response without regTime
                        // stores "".
                        XsimpleAppContext.getInstance().putString(userId,jsonObject.optString("regTime",""));
                    }

                    @Override
                    public void responseException(String errorMessage) {
                        Log.e("用户注册失败====", "" + errorMessage.toString());
                    }
                }, false, "",
                "用户注册");
        // The request URL is the fixed host joined with the phone info path.
        PubURL pubUrl = new PubURL();
        String host = "http://app.example:20000/xsimple";
        pubUrl.setUrl(host + "/api/v1/phone/info");
        try {
            JSONObject json = new JSONObject();
            // Build.MODEL gives the device model name reported by Android.
            json.put("userPhoneName",Build.MODEL);
            json.put("totken", Util.getDevId(c));
            json.put("plateform", PubConstant.PLATEFORM);
            json.put("appkey", PubConstant.APP_KEY);
            json.put("userId", userId);
            json.put("userSystem", PubConstant.SOFT_KEY);
            json.put("version", AppUtil.getVersionName(c));
            json.put("fromSys", "APP");
            json.put("versionType", PubConstant.BUILD_VERSION_TYPE);
            // loginName is read from the same key as userId, so both fields carry the same value.
            json.put("loginName", XsimpleAppContext.getInstance().getString(PubConstant.USER_NAME_KEY, ""));
            json.put("xtype", "mdmRegisterInfo");
            // This sends the regTime saved by an earlier successful call for this user, or ""
            // before any success.
            json.put("regTime", XsimpleAppContext.getInstance().getString(userId, ""));
            json.put("userPhone", "10000000000");

            Map<String, String> postData = new HashMap<String, String>();
            // The whole JSON object goes as one form field named jsonparm, not as separate fields.
            postData.put("jsonparm", json.toString());
            Log.e("用户注册参数", "" + json.toString());
            pubUrl.setPostData(postData);
            // The request is only executed when building the JSON raised no exception, and any
            // failure is just printed.
            requestTask.execute(pubUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
