/*
 * Drives an attachment-upload dialog for a knowledge repo. registerListener connects the OK button
 * and the "file_upload" panel to this class. Before an upload, repos of type "kd_code_gen" reject
 * any file whose type does not contain "json". During the upload, files larger than 5 MB cancel
 * it. On OK, sizes are checked again and the attachment list is returned to the parent view before
 * the dialog closes.
 */
package kd.ai.gai.plugin.repo;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 知识库附件上传插件
 *
 */
public class GaiRepoUploadPlugin extends AbstractFormPlugin implements ClickListener, UploadListener, BeforeAttachmentUploadListener {

	private static final String btnok = "btnok";
	private static final String file_upload = "file_upload";
	/**
	 * 5 MB in bytes is 5,242,880; checkFileSize allows a file of exactly this size.
	 */
	private static final int file_max_size = 5 * 1024 * 1024;

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(btnok);
		AttachmentPanel attachmentPanel = this.getView().getControl(file_upload);
		attachmentPanel.addUploadListener(this);
		attachmentPanel.addBeforeUploadListener(this);
	}

	@Override
	public void beforeAttachmentUpload(BeforeAttachmentUploadEvent e) {
		// The "type" value comes from the custom parameters the opener passes when it shows this
		// form.
		String repoType = (String)this.getView().getFormShowParameter().getCustomParam("type");
		boolean codeGen = "kd_code_gen".equals(repoType);
		if(codeGen){
			List<Map<String,Object>> attachments = e.getSourceAttachments();
			for (Map<String,Object> attachment : attachments){
				String  fileType = (String) attachment.get("type");
				// 代码生成类知识库只允许上传json文件
				boolean isJson = fileType.contains("json");
				if (!isJson){
					e.getCancelAttachments().add(attachment);
				}
			}
			// If even one file is rejected, the whole batch is cancelled, not just the rejected
			// files.
			int size = e.getCancelAttachments().size();
			if (size>0){
				e.setCancel(true);
				e.setMsg("【知识库-代码生成】上传的文件类型有误，请上传Json类型。");
			}
		}
	}


	@Override
	public void upload(UploadEvent evt) {
		Object[] urls = evt.getUrls();
		if (Objects.nonNull(urls) && urls.length > 0) {
			for (Object url : urls) {
				// Only entries that are LinkedHashMap are size-checked; other entries pass through
				// unchecked.
				if (url instanceof LinkedHashMap) {
					Map<String, Object> attUrl = (Map<String, Object>) url;
					boolean tooLarge = !checkFileSize(attUrl);
					//如果附件大于5M 返回错误提示
					if (tooLarge) {
						evt.setCancel(true);
						evt.setCancelMsg("上传的附件文件大于5M,请重新上传");
					}
				}
			}
		}
	}

	/**
	 * 检查文件大小
	 *
	 * @param attUrl 附件信息
	 * @return 未超过大小限制时为true
	 */
	private boolean checkFileSize(Map<String, Object> attUrl) {
		// 附件大小
		Integer size = (Integer) attUrl.get("size");
		if (size > file_max_size) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void click(EventObject evt) {
		AttachmentPanel panel = this.getControl(file_upload);
		List<Map<String, Object>> files = panel.getAttachmentData();
		Button button = (Button) evt.getSource();
		String buttonOp = button.getKey();
		if (btnok.equals(buttonOp)) {
			// When the attachment data is null, nothing is returned and the dialog stays open.
			if (Objects.nonNull(files)) {
				//校验文件大小
				for (Map<String, Object> file : files) {
					boolean tooLarge = !checkFileSize(file);
					//如果附件大于5M 返回错误提示
					if (tooLarge) {
						// The first oversized file stops the loop, so nothing is returned to the
						// parent.
						this.getView().showTipNotification("上传的附件文件大于5M,请重新上传");
						return;
					}
				}
				this.getView().returnDataToParent(files);
				this.getView().close();
			}

		}
	}


}
