/*
 * Builds the home page navigation after new data is created, filtering the menu array before
 * passing it with the Qing menu array to renderNavigation. The filter depends on one
 * supplier-version flag, read once per call.
 */
package kd.scm.srm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.scm.common.util.SrmSupplierVersionUtil;

/**
 * 云端首页标签模式插件
 * 
 */
public class SrmAppHomePlugin extends BizAppHomePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取首页菜单
		JSONArray menus = getMenuArray();
		// 根据是否启用供应商版本参数，过滤掉不适用的菜单项
        boolean enableSupplieSrmVersion = SrmSupplierVersionUtil.isEnableSupplieSrmVersion();
        JSONArray menuDatas = new JSONArray();
        for (Object o : menus) {
            JSONObject menu = (JSONObject)o;
            String formId = menu.getString("formid");
            // With the flag on, the two RFI content forms are dropped; with it off, the supplier
            // registration config and material group qualification forms are dropped. For example
            // a menu with formid srm_materialgroupqua is kept only when the flag is true, and a
            // menu with no formid is always kept.
            if((enableSupplieSrmVersion && ("pbd_rficontent".equals(formId) || "pbd_rficontentconfig".equals(formId)))
                || (!enableSupplieSrmVersion && ("pbd_supplierregconfig".equals(formId) || "srm_materialgroupqua".equals(formId)))
            ){
                continue;
            }
            menuDatas.add(menu);
        }
        JSONArray qingMenus = getQingMenuArray();
        renderNavigation(menuDatas, qingMenus);	
	}

}
