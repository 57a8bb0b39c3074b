/*
 * Abstract base for download callbacks that holds its owner through a SoftReference, which the
 * garbage collector may clear under memory pressure; concrete subclasses must implement every
 * DownloadListener callback.
 */
package app.download;

import java.lang.ref.SoftReference;

/**
 * 说明:下载任务基类
 */

public abstract class DownloadTaskBase implements DownloadListener{
    public SoftReference<Object> reference;

    public DownloadTaskBase(){

    }
    public DownloadTaskBase(SoftReference<Object> reference){
        this.reference = reference;
    }
    public SoftReference<Object> getReference() {
        return reference;
    }

    public void setReference(SoftReference<Object> reference) {
        this.reference = reference;
    }
}
