/*
 * Drives a registration wizard that hosts each step's form inside the "content" container and
 * reacts when that form closes. A static table maps the registerType custom parameter ("2" for
 * suppliers, "A" for experts) to an ordered list of step nodes. createNewData turns the selected
 * list into page-cache entries: "node_<i>" holds each formId and "nodeLinkToPage" holds the step
 * titles. afterCreateNewData and closedCallBack then read those entries through
 * createAndFocusCurrentNode, so the cache must be filled before either runs. setPage separately
 * redraws the number labels and icons, and the agreement step is dropped from both views when no
 * approved agreement record exists.
 */
package kd.scm.srm.formplugin.edit.register;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 注册导航面板页插件
 */
public class SrmRegisterNavEditPlugin extends AbstractFormPlugin {

  /**
   * Filled once in the static block and only read afterwards; keys are compared with the raw
   * registerType custom parameter, so any other value yields no wizard steps.
   */
  private static final Map<String, List<JSONObject>> NAV_REGISTER_MAP = new HashMap<>(2);

  private static final Log log = LogFactory.getLog(SrmRegisterNavEditPlugin.class);

  static {
    // 供应商注册流程
    List<JSONObject> SUPPLY_NAV = new ArrayList<>(4);
    // 专家注册流程
    List<JSONObject> EXPERT_NAV = new ArrayList<>(4);
    // The agreement step must keep formId "srm_srmreg_query_layout" in both flows, because
    // createNewData drops it by that exact id when no agreement exists.
    SUPPLY_NAV.add(
        createNode("srm_srmreg_query_layout",
            ResManager.loadKDString("注册协议", "SrmRegisterNavEditPlugin_0", "scm-srm-formplugin")));
    SUPPLY_NAV.add(
        createNode("adm_accessregister",
            ResManager.loadKDString("用户创建", "SrmRegisterNavEditPlugin_1", "scm-srm-formplugin")));
    SUPPLY_NAV.add(
        createNode("adm_supplierreg",
            ResManager.loadKDString("注册信息填写", "SrmRegisterNavEditPlugin_2", "scm-srm-formplugin")));
    SUPPLY_NAV.add(
        createNode("adm_registerstatus_layout",
            ResManager.loadKDString("注册审批", "SrmRegisterNavEditPlugin_3", "scm-srm-formplugin")));
    EXPERT_NAV.add(
        createNode("srm_srmreg_query_layout",
            ResManager.loadKDString("注册协议", "SrmRegisterNavEditPlugin_0", "scm-srm-formplugin")));
    EXPERT_NAV.add(
        createNode("tnd_expertreg",
            ResManager.loadKDString("用户创建", "SrmRegisterNavEditPlugin_1", "scm-srm-formplugin")));
    EXPERT_NAV.add(
        createNode("tnd_regexpert",
            ResManager.loadKDString("资料填写", "SrmRegisterNavEditPlugin_4", "scm-srm-formplugin")));
    EXPERT_NAV.add(
        createNode("tnd_regfinish",
            ResManager.loadKDString("注册完成", "SrmRegisterNavEditPlugin_5", "scm-srm-formplugin")));

    NAV_REGISTER_MAP.put("2", SUPPLY_NAV);
    NAV_REGISTER_MAP.put("A", EXPERT_NAV);
  }

  /**
   * Builds the {formId, nodeName} pair that createNewData reads back with getString.
   */
  private static JSONObject createNode(String formId, String nodeName) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("formId", formId);
    jsonObject.put("nodeName", nodeName);
    return jsonObject;
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this, itemClick never receives the "regviewdetail" and "regclose" toolbar items.
    this.addItemClickListeners("toolbarap");
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
  }

  /**
   * Fills the page cache for the wizard. Example: type "2" with no agreement record skips index 0,
   * giving node_0=adm_accessregister, node_1=adm_supplierreg, node_2=adm_registerstatus_layout and
   * three titles; with an agreement, node_0 to node_3 are written. A blank or unknown type caches
   * nothing.
   */
  public void createNewData(BizDataEventArgs e) {
    String registerType = (String) getView().getFormShowParameter().getCustomParams().get("registerType");
    if (StringUtils.isNotBlank(registerType)) {
      List<JSONObject> nodes = NAV_REGISTER_MAP.get(registerType);
      if (nodes != null) {
        IPageCache pageCache = this.getView().getPageCache();
        // i advances only for kept nodes, so node_ keys stay contiguous from 0 and match positions
        // in nodeLinkToPage, which become wizard step indexes.
        int i = 0;
        List<Map<String, String>> nodeLinkToPage = new ArrayList<>(nodes == null ? 0 : nodes.size());
        // Same filter as getRegProtoccolExist; the two must agree, since setPage re-runs that
        // query to shift indexes for the skipped agreement step.
        QFilter qFilter = new QFilter("biztype", "=", registerType);
        qFilter.and(new QFilter("status", "=", "1"));
        qFilter.and(new QFilter("billstatus", "=", "C"));
        boolean exits = QueryServiceHelper.exists("srm_srmhelp", new QFilter[] {qFilter});
        Map<String, String> map = new HashMap<>(16);
        for (JSONObject node : nodes) {
          if(!exits && StringUtils.equals(node.getString("formId"), "srm_srmreg_query_layout")) {
            // 没有注册协议时，不展示该节点
            continue;
          }
          Map<String, String> option = new HashMap<>(2);
          option.put("name", node.getString("nodeName"));
          nodeLinkToPage.add(option);
          map.put("node_" + i, node.getString("formId"));
          i++;
        }
        // Each map entry becomes its own cache key, read later as "node_" + index.
        this.getView().getPageCache().put(map);
        pageCache.put("nodeLinkToPage", SerializationUtils.toJsonString(nodeLinkToPage));
      }
    }
  }

  /**
   * A non-blank "page" parameter opens that form without navigation and skips the wizard.
   * Otherwise, with a registerType, the current node comes from the page cache, then from the
   * "currentNode" parameter, and defaults to "0" inside createAndFocusCurrentNode.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    Object registerType = customParams.get("registerType");
    Object pageparam = customParams.get("page");
    String forWordPage = (String) this.getView().getFormShowParameter().getCustomParams().get("page");
    if (StringUtils.isNotBlank(forWordPage)) {
      openPageWidthoutNav(forWordPage, null);
    } else {
      if (registerType != null) {
        String currentNode = this.getView().getPageCache().get("currentNode");
        if (null == currentNode && null != customParams.get("currentNode")) {
          currentNode = String.valueOf(customParams.get("currentNode"));
        }
        // Rebuilds the wizard steps and returns the formId for the node; a non-null "page"
        // parameter then overrides that formId.
        String page = createAndFocusCurrentNode(currentNode);
        if (null != pageparam) {
          page = String.valueOf(pageparam);
        }
        openPage(page, null);
        // Receives the node before any shift; setPage applies its own +1 when no agreement exists.
        setPage(currentNode);
      }
    }
  }

  /**
   * Copies all of this view's custom parameters into the child except "isfinish", so a flag
   * inherited from the parent cannot make closedCallBack advance a step. It also hides the
   * navigation panels and applies the same style metadata to "content" and "flexpanelap", plus a
   * second map to "srm_register_navigation".
   */
  private void openPageWidthoutNav(String forWordPage, FormShowParameter showParameter) {
    if (StringUtils.isNotBlank(forWordPage)) {
      if (showParameter == null) {
        showParameter = new FormShowParameter();
      }
      showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
      showParameter.getCustomParams().remove("isfinish");
      showParameter.setFormId(forWordPage);
      // The action id "closeCallback" routes the child's close into closedCallBack.
      showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallback"));
      showParameter.getOpenStyle().setShowType(ShowType.InContainer);
      showParameter.getOpenStyle().setTargetKey("content");
      showParameter.setStatus(OperationStatus.EDIT);
      this.getView().setVisible(false, "navbar", "flexpanelap1");
      Map<String, Object> map = new HashMap<String, Object>(1);
      Map<String, Object> s = new HashMap<String, Object>(1);
      Map<String, Object> m = new HashMap<String, Object>(1);
      m.put("b", "0px");
      s.put("m", m);

      Map<String, Object> m2 = new HashMap<String, Object>(1);
      m2.put("l", "0px");
      m2.put("r", "0px");
      s.put("p", m2);
      map.put("s", s);

      Map<String, Object> h = new HashMap<String, Object>(1);
      Map<String, Object> map2 = new HashMap<String, Object>(1);
      h.put("bc", "red");
      h.put("h", "0px");
      h.put("w", "");
      map2.put("s", h);
      this.getView().updateControlMetadata("content", map);
      this.getView().updateControlMetadata("flexpanelap", map);
      this.getView().updateControlMetadata("srm_register_navigation", map2);

      this.getView().showForm(showParameter);
    }
  }

  /**
   * Does nothing when the page is blank or the view has no registerType. When the view was opened
   * with a "page" parameter, all of its custom parameters are copied into param, overwriting
   * same-named keys of a reused parameter.
   */
  private void openPage(String page, FormShowParameter param) {
    if (StringUtils.isNotBlank(page)) {
      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      Object registerType = customParams.get("registerType");
      if (registerType == null) {
        return;
      }
      if (param == null) {
        param = new FormShowParameter();
      }
      param.getCustomParams().put("registerType", registerType);
      if (null != customParams.get("page")) {
        param.getCustomParams().putAll(customParams);
      }
      param.setFormId(page);
      param.setCloseCallBack(new CloseCallBack(this, "closeCallback"));
      param.getOpenStyle().setShowType(ShowType.InContainer);
      param.getOpenStyle().setTargetKey("content");
      param.setStatus(OperationStatus.EDIT);
      param.setParentFormId(this.getView().getEntityId());
      this.getView().showForm(param);
    }
  }

  /**
   * Replaces the designed wizard steps only when cached titles exist. The node must parse as an
   * integer. If node_<n> is missing, node_<n-1> is checked only to decide whether to focus.
   * Example: with three steps and node "3", the wizard focuses index 3 and caches "3", but null is
   * returned.
   */
  private String createAndFocusCurrentNode(String currentNode) {
    Wizard wizardap = (Wizard) this.getControl("wizardap");
    List<StepsOption> stepsOptions = wizardap.getStepsOptions();
    IPageCache pageCache = this.getView().getPageCache();
    String cacheLink = pageCache.get("nodeLinkToPage");
    List<Map<String, String>> nodeLinkToPage = null;
    if (StringUtils.isNotBlank(cacheLink)) {
      // Deserialized as a raw List; its elements are treated as string maps holding a "name".
      nodeLinkToPage = SerializationUtils.fromJsonString(cacheLink, List.class);
    }
    if (nodeLinkToPage != null && nodeLinkToPage.size() > 0) {
      stepsOptions.clear();
      for (Map<String, String> map : nodeLinkToPage) {
        StepsOption stepsOption = new StepsOption();
        stepsOption.setTitle(new LocaleString(map.get("name")));
        stepsOptions.add(stepsOption);
      }
      wizardap.setWizardStepsOptions(stepsOptions);
    }
    if (StringUtils.isBlank(currentNode)) {
      currentNode = "0";
    }
    int cuIndex = Integer.parseInt(currentNode);
    String page = this.getView().getPageCache().get("node_" + currentNode);
    if (StringUtils.isBlank(page)) {
      page = this.getView().getPageCache().get("node_" + (cuIndex - 1));
    }
    if (StringUtils.isNotBlank(page)) {
      Map<String, Object> currentStepMap = new HashMap<>(2);
      currentStepMap.put("currentStep", cuIndex);
      currentStepMap.put("currentStatus", "");
      wizardap.setWizardCurrentStep(currentStepMap);
      this.getView().getPageCache().put("currentNode", currentNode);
    }
    return this.getView().getPageCache().get("node_" + currentNode);
  }

  /**
   * Only "closeCallback" is handled. Return data that is not a FormShowParameter, including null,
   * closes this view. The returned parameter's "currentNode" overrides the cached node.
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    if (StringUtils.equalsIgnoreCase("closeCallback", actionId)) {
      Object returnData = closedCallBackEvent.getReturnData();
      if (returnData instanceof FormShowParameter) {
        FormShowParameter showParameter = (FormShowParameter) returnData;
        Map<String, Object> customParams = showParameter.getCustomParams();
        Object isfinish = customParams.get("isfinish");
        Object close = customParams.get("close");
        String currentNode = this.getView().getPageCache().get("currentNode");
        Object nodeObj = customParams.get("currentNode");
        if (null != nodeObj) {
          currentNode = String.valueOf(nodeObj);
        }
        // The navbar stays hidden only while adm_supplierreg is the returned form.
        if ("adm_supplierreg".equals(showParameter.getFormId())) {
          this.getView().setVisible(Boolean.FALSE, new String[]{"navbar"});
        } else {
          this.getView().setVisible(Boolean.TRUE, new String[]{"navbar"});
        }
        if (StringUtils.isNotBlank(currentNode)) {
          Integer currIndex = Integer.valueOf(currentNode);
          // "isfinish" without "close" advances the wizard; "close" closes this view; otherwise
          // the same form is reopened at the same step.
          if (isfinish != null && close == null) {
            boolean exits = getRegProtoccolExist();
            // Skips the increment only when "operate" is "laststep" and no agreement exists.
            // Example: node 1 with no "operate" becomes 2.
            if (null == customParams.get("operate") || exits || !"laststep"
                .equals(customParams.get("operate"))) {
              currIndex++;
            }
            String page = createAndFocusCurrentNode(String.valueOf(currIndex));
            String formId = showParameter.getFormId();
            showParameter.setParentFormId(this.getView().getEntityId());
            // Opens the computed page when it matches the returned formId, or when the returned
            // formId is blank. If the next page is missing, the returned form is reopened. In
            // every case the labels are redrawn for the new index.
            if ((StringUtils.isNotBlank(formId) && StringUtils.equals(page, formId))
                || (StringUtils.isBlank(formId) && StringUtils.isNotBlank(page))) {
              showParameter.setFormId(page);
              openPage(page, showParameter);
            } else if (StringUtils.isBlank(page) && StringUtils.isNotBlank(formId)) {
              openPage(formId, showParameter);
            }
            setPage(String.valueOf(currIndex));
          } else if (close != null) {
            this.getView().close();
          } else {
            openPage(showParameter.getFormId(), showParameter);
          }
        } else {
          // Without any known node, the returned form is reopened without navigation.
          openPageWidthoutNav(showParameter.getFormId(), showParameter);
        }
      } else {
        this.getView().close();
      }
    }
  }

  /**
   * Returns true when registerType is blank, so a missing type is treated as having an agreement
   * and no shifting happens.
   */
  private boolean getRegProtoccolExist() {
    String registerType = (String) this.getView().getFormShowParameter().getCustomParams()
        .get("registerType");
    boolean exits = true;
    if (StringUtils.isNotBlank(registerType)) {
      QFilter qFilter = new QFilter("biztype", "=", registerType);
      qFilter.and(new QFilter("status", "=", "1"));
      qFilter.and(new QFilter("billstatus", "=", "C"));
      exits = QueryServiceHelper.exists("srm_srmhelp", new QFilter[] {qFilter});
    }
    return exits;
  }

  /**
   * Assumes four label groups (srmreg, accessreg, supplierreg, register). Groups before the active
   * one show their vectorap_ control, the active one shows its _on label, and later ones show _in.
   * Without an agreement the node is shifted by 1 so it lines up with that four-group layout.
   */
  private void setPage(String node) {
    boolean exits = getRegProtoccolExist();
    if(!exits && StringUtils.isNotBlank(node)) {
      // 没有注册协议, 则当前节点需要+1
      node = String.valueOf((Integer.parseInt(node) + 1));
    }
    // Node null or "0" with an agreement falls to the final branch, marking the first group
    // active. Without an agreement every node reaches this branch, and a null node is treated as
    // "1".
    if ((null != node && !"0".equals(node)) || !exits) {
      // Example: no agreement and wizard node "0" becomes "1", so srmreg shows as done and
      // accessreg as active.
      if ("1".equals(node) || (!exits && null == node)) {
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"labelapnum_srmreg_in", "labelapnum_srmreg_on", "labelapnum_accessreg_in",
                "vectorap_accessregister", "labelapnum_supplierreg_on", "vectorap_supplierreg",
                "labelapnum_register_on"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"vectorap_srmreg",
            "labelapnum_accessreg_on", "labelapnum_supplierreg_in", "labelapnum_register_in"});
      } else if ("2".equals(node)) {
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"labelapnum_srmreg_in", "labelapnum_srmreg_on", "labelapnum_accessreg_in",
                "labelapnum_accessreg_on", "labelapnum_supplierreg_in", "vectorap_supplierreg",
                "labelapnum_register_on"});
        this.getView().setVisible(Boolean.TRUE, new String[] {"vectorap_srmreg",
            "vectorap_accessregister", "labelapnum_supplierreg_on", "labelapnum_register_in"});
      } else {
        this.getView().setVisible(Boolean.FALSE,
            new String[] {"labelapnum_srmreg_in", "labelapnum_srmreg_on", "labelapnum_accessreg_in",
                "labelapnum_accessreg_on", "labelapnum_supplierreg_in", "labelapnum_supplierreg_on",
                "labelapnum_register_in"});
        this.getView().setVisible(Boolean.TRUE,
            new String[] {"vectorap_srmreg", "vectorap_accessregister", "vectorap_supplierreg",
                "labelapnum_register_on"});
      }
    } else {
      this.getView().setVisible(Boolean.FALSE, new String[] {"labelapnum_srmreg_in", "vectorap_srmreg",
          "labelapnum_accessreg_on", "vectorap_accessregister", "labelapnum_supplierreg_on",
          "vectorap_supplierreg", "labelapnum_register_on"});
      this.getView().setVisible(Boolean.TRUE, new String[] {"labelapnum_srmreg_on",
          "labelapnum_accessreg_in", "labelapnum_supplierreg_in", "labelapnum_register_in"});
    }
    // Without an agreement the agreement group is hidden and the remaining labels are renumbered 1
    // to 3.
    if(!exits) {
      this.getView().setVisible(Boolean.FALSE, new String[] {"regflex", "reglabelap", "reglabelaptop"});
      Label labelapnum_accessreg_on = (Label) this.getView().getControl("labelapnum_accessreg_on");
      labelapnum_accessreg_on.setText("1");
      Label labelapnum_accessreg_in = (Label) this.getView().getControl("labelapnum_accessreg_in");
      labelapnum_accessreg_in.setText("1");
      Label labelapnum_supplierreg_on = (Label) this.getView().getControl("labelapnum_supplierreg_on");
      labelapnum_supplierreg_on.setText("2");
      Label labelapnum_supplierreg_in = (Label) this.getView().getControl("labelapnum_supplierreg_in");
      labelapnum_supplierreg_in.setText("2");
      Label labelapnum_register_on = (Label) this.getView().getControl("labelapnum_register_on");
      labelapnum_register_on.setText("3");
      Label labelapnum_register_in = (Label) this.getView().getControl("labelapnum_register_in");
      labelapnum_register_in.setText("3");
    }
  }

  /**
   * "regviewdetail" passes the fixed string "1111" to the parent before closing; "regclose" only
   * closes.
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    if (StringUtils.equals(itemKey, "regviewdetail")) {
      this.getView().returnDataToParent("1111");
      this.getView().close();
    } else if (StringUtils.equals(itemKey, "regclose")) {
      this.getView().close();
    }
  }

}
