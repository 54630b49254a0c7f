/* Stand-in for the host platform (kd.bos): the attachment and image file services. */
package kd.bos.fileservice;

public final class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();
    private static final FileService IMAGES = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
