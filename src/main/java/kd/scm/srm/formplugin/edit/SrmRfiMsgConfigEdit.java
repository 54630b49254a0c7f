/*
 * Edits srm_rfimsgconfig message templates. Their body is edited in a rich-text control and stored
 * in the field richbigtext_tag. On save, images in the editor HTML whose source contains
 * downloadImage/ are turned into inline base64 JPEG data URIs, and the result is written to
 * richbigtext_tag. If the record is flagged default, the flag is cleared on every other record.
 * After load, bind and new data, the insertfield combo is filled from the srm_issuerfi form's
 * fields, and choosing one appends a {key} placeholder to the body.
 */
package kd.scm.srm.formplugin.edit;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.imageio.ImageIO;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public final class SrmRfiMsgConfigEdit extends AbstractBasePlugIn {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        //保存前处理富文本正文
        if ("save".equals(operateKey)) {
            // The editor text is not a model field, so it must be copied into richbigtext_tag
            // before the save goes on.
            RichTextEditor edit = ((RichTextEditor) this.getView().getControl("richtexteditorap"));
            String text = edit.getText();
            //处理图片
            text = handleImg(text);
            this.getModel().setValue("richbigtext_tag", text);

            //只允许有一个缺省配置
            boolean isdefault = this.getModel().getDataEntity().getBoolean("default");
            // Only a true flag touches other records; saving with default false leaves them as
            // they are.
            if (isdefault){
                handleDefault();
            }

        }
    }

    /**
     * 正文中的图片转为BASE64编码内嵌
     * @param text 含有图片的text
     * @return text
     */
    private String handleImg(String text) {
        if (StringUtils.isBlank(text)) {
            return text;
        }

        //获取所有图片
        Document document = Jsoup.parse(text);
        Elements imgElements = document.select("img");

        //替换所有的src
        for (Object img : imgElements) {
            String cqimgurl = img.toString();
            // oldLink holds the exact src value that is later replaced across the whole text. For
            // example, src=".../downloadImage/a.png?v=1" gives url "a.png".
            String oldLink = cqimgurl.split("src=\"")[1].split("\"")[0];
            String[] cqimgurlsplit = cqimgurl.split("downloadImage/");
            // Images whose markup lacks downloadImage/, such as ones already inlined, are left
            // unchanged.
            if (cqimgurlsplit.length < 2) {
                continue;
            }
            String url = cqimgurlsplit[1].split("\\?")[0];
            try (InputStream inputStream = FileServiceFactory.getImageFileService().getInputStream(url)) {
                BufferedImage sourceImage = ImageIO.read(inputStream);
                // A format the reader cannot decode gives no image, and fails like a broken one.
                if (sourceImage == null) {
                    throw new IOException(url);
                }
                int height = sourceImage.getHeight();
                int width = sourceImage.getWidth();
                // Drawing onto a TYPE_INT_RGB canvas drops any alpha channel, so the JPEG writer
                // gets an image it can encode.
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.drawImage(sourceImage, 0, 0, width, height, null);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "JPEG", out);
                    String newLink ="data:image/jpeg;base64,"+ Base64.encodeBase64String(out.toByteArray());
                    // String.replace swaps every occurrence, so a repeated image is already
                    // inlined after its first pass, and later passes find nothing to replace.
                    text = text.replace(oldLink, newLink);
                } catch (IOException e) {
                    throw new KDBizException(ResManager.loadKDString("图片保存失败，请重新上传。",
                            "SrmRfiMsgConfigEdit_1", "scm-srm-formplugin", new Object[0]));
                }

            } catch (IOException e) {
                throw new KDBizException(ResManager.loadKDString("图片保存失败，请重新上传。",
                        "SrmRfiMsgConfigEdit_1", "scm-srm-formplugin", new Object[0]));
            }

        }
        return text;
    }

    /**
     * 将其他的srm_rfimsgconfig缺省配置为否
     */
    private void handleDefault() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        // Loads only the default field of every record except this one, and saves all of them
        // back, even those that are already false.
        DynamicObject[] srm_rfimsgconfigs = BusinessDataServiceHelper.load("srm_rfimsgconfig", "default", new QFilter[]{new QFilter("id","!=",pkValue)});
        for (DynamicObject srm_rfimsgconfig : srm_rfimsgconfigs) {
            srm_rfimsgconfig.set("default",false);
        }
        SaveServiceHelper.save(srm_rfimsgconfigs);
    }

    /**
     * 将text正文渲染到RichTextEditor控件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //获取正文内容
        String largeText = (String) this.getModel().getValue("richbigtext_tag");

        // A blank body returns early, so initInsertField is not called from here; afterLoadData
        // calls it in that case.
        if (StringUtils.isBlank(largeText)) {
            return;
        }
        RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
        richTextEditor.setText(largeText);

        initInsertField();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        initInsertField();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置正文内容为空
        RichTextEditor edit = ((RichTextEditor) this.getView().getControl("richtexteditorap"));
        edit.setText("");

        initInsertField();
    }

    /**
     * 初始化插入字段下拉项
     */
    private void initInsertField() {
        // The srm_issuerfi runtime form metadata is read on every call, and its control order sets
        // the order of the combo items.
        String id = MetadataDao.getIdByNumber("srm_issuerfi", MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();

        //创建单据类型对象
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("srm_issuerfi");
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();

        //插入字段选择项
        List<ComboItem> data = new ArrayList<>();

        ComboEdit comboEdit = (ComboEdit) this.getControl("insertfield");
        for (ControlAp<?> item : items) {
            //字段名称
            LocaleString name = item.getName();

            //字段标识
            String key = item.getKey();

            // Only field controls count. Text and date-time properties use their key as it stands,
            // base-data properties use key + ".name" so the placeholder shows the referenced name,
            // and any other type is skipped.
            if (item instanceof FieldAp){
                //根据字段类型来处理
                DynamicProperty property = dynamicObjectType.getProperty(key);
                if (property instanceof TextProp || property instanceof DateTimeProp){
                    data.add(new ComboItem(name, key));
                } else if (property instanceof BasedataProp){
                    data.add(new ComboItem(name, key + ".name"));
                }
            }
        }
        comboEdit.setComboItems(data);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        switch (propertyKey) {
            case "insertfield":
                //改变的值
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    RichTextEditor richTextEditor = (RichTextEditor) this.getControl("richtexteditorap");
                    String largeText = richTextEditor.getText();
                    // For example, choosing key "x" appends "{x}" to the end of the current body.
                    largeText = largeText + "{" + newValue + "}";
                    richTextEditor.setText(largeText);

                    //清空选择值
                    this.getModel().setValue("insertfield", null);
                }
                break;
            default:
                break;
        }

    }
}
