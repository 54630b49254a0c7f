/*
 * Highlights what a supplier change request altered when the supplier edit form opens for
 * comparison, taking the request id from the "srmchangeid" show parameter. afterLoadData reads the
 * request's change rows and gives each changed header field, entry cell and attachment field a
 * light yellow background. It then refills each configured attachment panel with temp-file copies
 * of the request's new attachments. Finally it embeds the "srm_supplier_chgbefore" form in view
 * mode so the pre-change values are shown alongside. The temp-file copying uses the two static
 * services declared mid-class, and all highlighting goes through setHeadStyle and
 * setEntryCellStyle.
 */
package kd.scm.srm.formplugin.edit;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.plugin.SupplierFastChgEdit;

public class SrmSupChgComparePlugin extends SupplierFastChgEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object supchange_id = customParams.get("srmchangeid");
        // The id is copied under the key "supchange_id" before super.afterLoadData runs, so the
        // parent's handler already finds it among the custom parameters.
        customParams.put("supchange_id", supchange_id);
        super.afterLoadData(e);
        // Without a change request id there is nothing to compare, so only the parent's loading
        // takes place.
        if (Objects.isNull(supchange_id)) {
            return;
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // The query returns one row per change entry of the request, so a bill with five changed
        // fields yields five rows.
        DynamicObjectCollection rows = QueryServiceHelper.query("srm_supchange",
                "entryentity.entryname,entryentity.fieldname,entryentity.srcbillentryid,entryentity.srcentryid", new QFilter[]{new QFilter("id", "=", supchange_id)});
        // <entryname, ArrayList<CellStyle>>
        Map<String, ArrayList<CellStyle>> initStylesMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(rows)) {
            for (DynamicObject row : rows) {
                String entryname = row.getString("entryentity.entryname");
                long srcbillentryid = row.getLong("entryentity.srcbillentryid");
                int srcentryid = row.getInt("entryentity.srcentryid");
                String fieldname = row.getString("entryentity.fieldname");
                // A blank entry name marks a header field, which is styled at once; entry fields
                // are instead collected per entry name and applied to each grid in one call after
                // the loop.
                if (StringUtils.isBlank(entryname)) {// 普通字段
                    this.setHeadStyle(fieldname);
                } else {// 分录字段
                    // 获取分录值
                    ArrayList<CellStyle> initStyles = initStylesMap.get(entryname);
                    if (initStyles == null) {
                        initStyles = new ArrayList<>(10);
                    }
                    DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryname);
                    // A source row id of 0 means the row was added by the change. srcentryid is
                    // treated as 1-based, so srcentryid 3 styles row index 2.
                    if (srcbillentryid == 0) {// 新增行
                        this.setEntryCellStyle(initStyles, fieldname, srcentryid - 1);
                    } else {
                        // For a modified row, the style is added only when a row with that id
                        // exists in the loaded entry. The row index still comes from srcentryid,
                        // not from the position of the match.
                        for (DynamicObject entryRow : entry) {
                            long entryId = entryRow.getLong("id");
                            if (entryId == srcbillentryid) {// 修改行
                                this.setEntryCellStyle(initStyles, fieldname, srcentryid - 1);
                            }
                        }
                    }
                    // The list is put back on every row because a new list created above is not
                    // yet in the map.
                    initStylesMap.put(entryname, initStyles);
                }
            }
            for (Map.Entry<String, ArrayList<CellStyle>> entry : initStylesMap.entrySet()) {
                String key = entry.getKey();
                ArrayList<CellStyle> value = entry.getValue();
                // Each key is an entry name, and it is also used as the key of the grid control.
                AbstractGrid grid = (AbstractGrid)this.getView().getControl(key);
                grid.setCellStyle(value);
            }
        }

        // srm_supchange 附件处理,附件字段id
        DynamicObjectCollection pbd_supchgcfmparam = QueryServiceHelper.query("pbd_supchgcfmparam",
                "entryentity1.newattachment,entryentity1.oldattachment",
                new QFilter[]{new QFilter("number", "=", "defaultconfig")});
        // The attachment field is highlighted when the request holds at least one new or old
        // attachment under the pair of fields named by the "defaultconfig" parameter rows.
        for (DynamicObject config : pbd_supchgcfmparam) {
            String attacheEditName = config.getString("entryentity1.newattachment");
            String oldAttacheEditName = config.getString("entryentity1.oldattachment");
            List<Map<String, Object>> srmSupChangeAttachList = AttachmentServiceHelper.getAttachments("srm_supchange", supchange_id, attacheEditName);
            List<Map<String, Object>> srmSupChangeOldAttachList = AttachmentServiceHelper.getAttachments("srm_supchange", supchange_id, oldAttacheEditName);
            if (srmSupChangeAttachList.isEmpty() && srmSupChangeOldAttachList.isEmpty()){
                continue;
            }
            this.setHeadStyle(attacheEditName);
        }

        // 附件list赋值给附件面板
        this.handleAttachPanel(supchange_id);

        // supchange_id is known to be non-null here, so toString cannot fail. The embedded form
        // gets the request id as a string parameter.
        this.loadBeforeChgInfo("srm_supplier_chgbefore", dataEntity.getPkValue(), "beforechgflex", supchange_id.toString());
    }

    /**
     * Runs setAttachment once for each distinct, non-blank new-attachment panel named by the
     * enabled configuration rows.
     */
    private void handleAttachPanel(Object supchange_id) {
        String selects = "id,number,entryentity1.newattachment";
        String field = "entryentity1.newattachment";
        Set<String> newAttachFields = this.getConfigFieldsSet(selects, field);
        for (String newAttachField : newAttachFields) {
            this.setAttachment(supchange_id, newAttachField);
        }
    }

    /**
     * Finds the old-attachment field paired with the panel in the enabled configuration. It
     * returns early when there is no such configuration, no such panel, or no new or old
     * attachments on the request. In those cases the panel keeps its current content.
     */
    private void setAttachment(Object supchange_id, String attpanelName) {
        AttachmentPanel attach = (AttachmentPanel) this.getView().getControl(attpanelName);
        DynamicObject supChgConfig = QueryServiceHelper.queryOne("pbd_supchgcfmparam", "entryentity1.oldattachment",
                new QFilter[]{new QFilter("enable", "=", "1").and("entryentity1.newattachment", "=", attpanelName)});
        if (supChgConfig == null || attach == null ){
            return;
        }
        String oldAttachment = supChgConfig.getString("entryentity1.oldattachment");

        List<Map<String, Object>> attachmentData = attach.getAttachmentData();
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("srm_supchange", supchange_id, attpanelName);
        List<Map<String, Object>> oldattachments = AttachmentServiceHelper.getAttachments("srm_supchange", supchange_id, oldAttachment);
        if (attachments.isEmpty() && oldattachments.isEmpty()) {
            return;
        }
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Every attachment currently shown is removed on the client by its uid before the copies
        // are uploaded, so the panel ends up holding only the request's new attachments.
        for (Map<String, Object> att : attachmentData) {
            Map<String, Object> removeResult = new HashMap<>(16);
            removeResult.put("remove", Boolean.TRUE);
            removeResult.put("uid", att.get("uid"));
            clientViewProxy.invokeControlMethod(attpanelName, "removeAttachment", new Object[]{removeResult});
        }

        // 本地文件同步到临时文件
        List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());
        for (Map<String, Object> attachment : attachments) {
            Map<String, Object> newAttachment = new HashMap<>(16);
            String url = (String)attachment.get("url");
            String relativeUrl = (String)attachment.get("relativeUrl");
            String name = (String)attachment.get("name");
            Long size = (Long)attachment.get("size");
            // Only stored attachments, whose URL goes through the download endpoint, are copied.
            // Old attachments decide whether the panel is cleared but are never uploaded here.
            if (!url.contains("attachment/download.do")) {
                continue;
            }
            String tempUrl = this.saveAsTempFile(relativeUrl, name);
            // A file that could not be copied (null temp URL) is left out, and the rest are still
            // uploaded.
            if (StringUtils.isNotBlank(tempUrl)) {
                newAttachment.put("url", tempUrl);
                // The uid combines the current milliseconds with a random number from 0 to 99, so
                // two files copied in the same millisecond can still get the same uid.
                newAttachment.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + new SecureRandom().nextInt(100));
                newAttachment.put("name", name);
                newAttachment.put("size", attachment.get("size"));
                newAttachment.put("status", attachment.get("status"));
                newAttachment.put("entityNum", "srm_supplierchg");
                newAttachment.put("billPkId", "0");
                newAttachments.add(newAttachment);
            }
        }

        attach.upload(newAttachments);
    }
    /**
     * Shared by all instances: the attachment file service that saveAsTempFile reads from, and the
     * temp file cache it writes to.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    /**
     * Returns the absolute URL of a temp copy of the stored file at the given relative path, or
     * null if reading it fails.
     */
    private String saveAsTempFile(String url, String name) {
        String tempUrl;
        // 7200 is the lifetime passed to the temp cache. The returned URL is relative. The file's
        // stream is closed once the cache has read it; a stream that fails gives no copy.
        try (InputStream inputStream = fileService.getInputStream(url)) {
            tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        } catch (IOException e) {
            return null;
        }
        // The client context path is joined to the relative temp URL with exactly one slash. A
        // path without a trailing slash gets one added, and a path that already has one is used as
        // is.
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * Collects the distinct non-blank values of one field across the enabled configuration rows.
     */
    private Set<String> getConfigFieldsSet(String selects, String field) {
        Set<String> result = new HashSet<>(16);
        DynamicObjectCollection query = this.queryConfig(selects);
        for (DynamicObject entryRow : query) {
            String fieldname = entryRow.getString(field);
            if (StringUtils.isNotBlank(fieldname)) {
                result.add(fieldname);
            }
        }
        return result;
    }

    private DynamicObjectCollection queryConfig(String selects) {
        return QueryServiceHelper.query("pbd_supchgcfmparam", selects, new QFilter[]{new QFilter("enable", "=", "1")});
    }


    /**
     * Opens the form in view mode inside the container control named by showPanel, for the record
     * pk, and passes the change request id on as a custom parameter.
     */
    private void loadBeforeChgInfo(String formId, Object pk, String showPanel, String supchange_id) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(showPanel);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setFormId(formId);
        formShowParameter.setPkId(pk);
        Map<String, Object> customParams = new HashMap<> (16);
        customParams.put("supchange_id", supchange_id);
        formShowParameter.setCustomParams(customParams);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Adds one light yellow cell style for the field at the given 0-based row. Nothing is drawn
     * until the list is handed to the grid's setCellStyle.
     */
    private void setEntryCellStyle(ArrayList<CellStyle> csList, String fieldKey, int rowIndex) {
        CellStyle cs = new CellStyle();
        cs.setBackColor("#fffacd");
        cs.setFieldKey(fieldKey);
        cs.setRow(rowIndex);
        csList.add(cs);
    }

    /**
     * Sets the field's "bc" metadata property to the same light yellow used for entry cells, which
     * highlights a header field.
     */
    private void setHeadStyle(String fieldKey) {
        Map<String, Object> props = new HashMap<>();
        props.put("bc", "#fffacd");
        this.getView().updateControlMetadata(fieldKey, props);
    }
}
