/*
 * Stream callback that does not handle the stream where it is called; it posts a
 * StreamCallbackTask carrying the slot, the wrapped callback, the stream and the pager to the main
 * handler. Whatever the wrapped callback does with the stream, including closing it, happens
 * there.
 */
package net.dornedor.commons;

import java.io.FileInputStream;

import net.dornedor.UnaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.StreamCallbackTask;
import net.dornedor.VoidResult;

public final class PostStreamCallback extends LambdaBase implements UnaryFunction<FileInputStream, VoidResult> {
    public final PhotoViewPager pager;
    public final PhotoViewPager.PhotoSlot slot;
    public final UnaryFunction<FileInputStream, VoidResult> onStream;

    public PostStreamCallback(UnaryFunction<FileInputStream, VoidResult> callback, PhotoViewPager.PhotoSlot slot, PhotoViewPager pager) {
        super(1);
        this.pager = pager;
        this.slot = slot;
        onStream = callback;
    }

    public VoidResult invoke(FileInputStream fileInputStream) {
        pager.mainHandler.post(new StreamCallbackTask(slot, onStream, fileInputStream, pager));
        return VoidResult.INSTANCE;
    }
}
