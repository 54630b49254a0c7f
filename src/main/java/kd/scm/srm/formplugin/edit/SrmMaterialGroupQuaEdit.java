/*
 * Edits the set of qualification types linked to one material group, stored as one
 * srm_materialgroupqua record per type. When a new form is created, the group passed in the custom
 * parameters loads its existing records into the "entryentity" grid. While the user picks types,
 * the F7 list hides types the grid already holds. Before "savedata", the plugin checks the add
 * permission, that a group is set, and that at least one row has a type. After a successful save,
 * it reconciles the stored records with the grid (create new, update kept, delete dropped) and
 * closes the view.
 */
package kd.scm.srm.formplugin.edit;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 品类-资质关系设置
 * 
 */
public class SrmMaterialGroupQuaEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering here routes every F7 lookup on "qualificationtype" through beforeF7Select
		// below.
		BasedataEdit qualificationtype = (BasedataEdit) this.getControl("qualificationtype");
		qualificationtype.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initData();
	}

	/**
	 * 进入单据时初始化数据
	 *
	 */
	private void initData() {
		// The group id arrives only through the opener's custom parameters; without it the form
		// starts empty.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object materialgroup = customParams.get("materialgroup");
		if (null != materialgroup) {
			this.getModel().setValue("materialgroup", materialgroup);
			// The parameter must print as a whole number, since Long.parseLong throws
			// NumberFormatException on anything else.
			QFilter qFilter = new QFilter("group", "=", Long.parseLong(String.valueOf(materialgroup)));
			DynamicObjectCollection srmMaterialGroupquas = QueryServiceHelper.query("srm_materialgroupqua",
					"quasettype,qualificationtype.id,mustsupply", qFilter.toArray());
			if (srmMaterialGroupquas.size() > 0) {
				TableValueSetter vs = new TableValueSetter();
				int index = 0;
				// Only the first record's quasettype is shown; afterDoOperation later writes the
				// page's single value to every record of the group.
				this.getModel().setValue("quasettype", srmMaterialGroupquas.get(0).getString("quasettype"));
				for (DynamicObject row : srmMaterialGroupquas) {
					// Each stored relation becomes one row, indexed 0..n-1 in the setter, with the
					// type id and its mustsupply flag.
					vs.set("qualificationtype_id", row.getLong("qualificationtype.id"), index);
					vs.set("mustsupply", row.getString("mustsupply"), index);
					index++;
				}
				// The rows are replaced inside the model's beginInit/endInit bracket. updateView
				// then sends the rebuilt grid to the client.
				this.getModel().beginInit();
				// 清空分录后按已有关系批量创建分录行
				AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
				model.deleteEntryData("entryentity");
				model.batchCreateNewEntryRow("entryentity", vs);
				this.getModel().endInit();
				this.getView().updateView("entryentity");

			}

		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("savedata".equals(operateKey)) {
			checkSaveData(args);

		}
	}

	// 检查新增权限、品类及资质类型分录，不满足时提示并取消操作
	private void checkSaveData(BeforeDoOperationEventArgs args) {
		// The current user's permission on srm_materialgroupqua is checked with the given ids as
		// they stand. A failure cancels the save before the other checks run.
		long currUserId = RequestContext.get().getCurrUserId();
		boolean permission = PermissionServiceHelper.checkPermission(currUserId, null, "XV1IC150UR4",
				"srm_materialgroupqua", "47156aff000000ac");

		String msg;
		if (!permission) {
			msg = ResManager.loadKDString("无“品类-资质关系设置”的“新增”权限，请联系管理员。", "SrmMaterialGroupQuaList_1",
					"scm-srm-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			args.setCancel(true);
			return;
		}
		
		Object materialgroup = this.getModel().getValue("materialgroup");
		if (ObjectUtils.isEmpty(materialgroup)) {
			msg = ResManager.loadKDString("品类不能为空。", "SrmMaterialGroupQuaEdit_1", "scm-srm-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			args.setCancel(true);
			return;
		}
		// isEmpty stays true unless some row carries a type. For example, two rows with blank
		// types give rows.size()=2 but still cancel the save.
		boolean isEmpty = true;
		DynamicObjectCollection rows = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		for (DynamicObject row : rows) {
			if (null != row.get("qualificationtype")) {
				isEmpty = false;
				break;
			}
		}
		if (rows.size() == 0 || isEmpty) {
			msg = ResManager.loadKDString("至少录入一行资质类型数据。", "SrmMaterialGroupQuaEdit_0",
					"scm-srm-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			args.setCancel(true);
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		if ("savedata".equals(operateKey) && evt.getOperationResult().isSuccess()) {
			// 页面已选择的资质类型
			Map<Long, Boolean> entryMap = new HashMap<>(16);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = dataEntity
					.getDynamicObjectCollection("entryentity");
			for (DynamicObject row : rows) {
				if (null != row.get("qualificationtype")) {
					entryMap.put(row.getLong("qualificationtype.id"), row.getBoolean("mustsupply"));
				}
			}
			// 查询该品类已有的资质关系
			// The category on the page is the one saved, which the check before the save requires.
			DynamicObject materialgroup = (DynamicObject) this.getModel().getValue("materialgroup");
			QFilter qFilter = new QFilter("group", "=", materialgroup.getPkValue());
			DynamicObject[] srmMaterialGroupquas = BusinessDataServiceHelper.load("srm_materialgroupqua",
					"quasettype,id,qualificationtype.id,mustsupply", qFilter.toArray());
			List<DynamicObject> updateDyn = new ArrayList<>(16);
			List<Long> deleteIds = new ArrayList<>(16);
			Map<Long, Boolean> removeEntryMap = new HashMap<>(16);
			
			// 已有资质关系不为空的情况下
			if (srmMaterialGroupquas.length > 0) {

				// 页面仍存在的资质类型更新，不存在的删除
				for (DynamicObject info : srmMaterialGroupquas) {
					long typeId = info.getLong("qualificationtype.id");
					if (null != entryMap.get(typeId)) {
						info.set("mustsupply", entryMap.get(typeId));
						info.set("quasettype", dataEntity.getString("quasettype"));
						updateDyn.add(info);
						removeEntryMap.put(typeId, entryMap.get(typeId));
					}
					else {
						deleteIds.add(info.getLong("id"));
					}
				}
				// Dropping the matched types leaves entryMap holding only types that have no
				// record yet.
				for (Map.Entry<Long, Boolean> entry : removeEntryMap.entrySet()) {
					entryMap.remove(entry.getKey());
				}
			}
			// The same option, with ishasright true and isStrict false, is passed to both the add
			// "save" and the "delete" operations.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
			if (entryMap.size() > 0) {
				List<DynamicObject> addDyns = getAddDyns(entryMap);
				if (addDyns.size() > 0) {
					// New records go through the "save" operation. If it fails, the KDBizException
					// stops the method before the updates, the deletes and the close.
					OperationResult operationResult = OperationServiceHelper.executeOperate("save",
							"srm_materialgroupqua", addDyns.toArray(new DynamicObject[0]), option);
					if (!operationResult.isSuccess()) {
						throw new KDBizException(
								"save_add=" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
					}
				}
			}
			if (updateDyn.size() > 0) {
				// Kept records are written directly through SaveServiceHelper rather than through
				// an operation.
				SaveServiceHelper.save(updateDyn.toArray(new DynamicObject[0]));
			}
			if (deleteIds.size() > 0) {
				// The deletion runs last. Its failure also throws, which leaves the view open.
				OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
						"srm_materialgroupqua", deleteIds.toArray(), option);
				if (!operationResult.isSuccess()) {
					throw new KDBizException(
							"delete=" + ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
				}
			}
			// The view closes only after every step has completed without an exception.
			this.getView().close();
		}
	}

	/**
	 * Builds one unsaved srm_materialgroupqua object per remaining entry. Each takes the page's
	 * group and quasettype, the entry's type and mustsupply flag, status "A" and enable "1".
	 */
	private List<DynamicObject> getAddDyns(Map<Long, Boolean> entryMap) {
		ORM orm = ORM.create();
		// A single timestamp serves as both create and modify time for every new record.
		Date now = TimeServiceHelper.now();
		List<DynamicObject> addDyns = new ArrayList<>(16);
		for (Map.Entry<Long, Boolean> entry : entryMap.entrySet()) {
			DynamicObject dyn = orm.newDynamicObject("srm_materialgroupqua");
            dyn.set("group", this.getModel().getValue("materialgroup"));
            dyn.set("mustsupply", entry.getValue());
            dyn.set("qualificationtype_id", entry.getKey());
			dyn.set("status", "A");
			dyn.set("enable", "1");
			dyn.set("createtime", now);
			dyn.set("creator", RequestContext.get().getCurrUserId());
			dyn.set("modifier", RequestContext.get().getCurrUserId());
			dyn.set("modifytime", now);
			dyn.set("quasettype", this.getModel().getValue("quasettype"));
			addDyns.add(dyn);
		}
		return addDyns;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldKey = evt.getProperty().getName();
		if ("qualificationtype".equals(fieldKey)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
			// Collects the type ids already in the grid, skipping rows with no type.
			Set<Long> idSet = new HashSet<>(16);
			for (DynamicObject row : rows) {
				if (null != row.get("qualificationtype")) {
					idSet.add(row.getLong("qualificationtype.id"));

				}
			}
			// With types chosen, for example ids 101 and 102, the list gets "id not in {101,102}".
			// With none chosen, the filter is left unchanged and the full list shows.
			if (idSet.size() > 0) {
				ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", idSet));
			}
		}
	}
}
