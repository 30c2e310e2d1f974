package de.solvera.data;

/**
 * Contains the status about the updated images. {@link UpdateStatus#NOT_MODIFIED}
 * means, that no new content was retrieved by the server and the
 * requested content is already on the client. {@link UpdateStatus#UPDATE} means,
 * that the content was updated and new assets are downloaded.
 * {@link UpdateStatus#ERROR} informs you, that something is strange with the
 * response. And {@link UpdateStatus#FINISHED} shows, that preloading the images
 * is finished.
 */
public class UpdateImagesEvent {

    /**
     * The status is fixed at construction and never changes; the constructor does not check it, so
     * it may be null.
     */
    private final UpdateStatus mStatus;

    public UpdateImagesEvent(final UpdateStatus _status) {
        mStatus = _status;
    }

    public enum UpdateStatus {
        NOT_MODIFIED,
        UPDATE,
        ERROR,
        FINISHED
    }

    public UpdateStatus getStatus() {
        return mStatus;
    }
}
