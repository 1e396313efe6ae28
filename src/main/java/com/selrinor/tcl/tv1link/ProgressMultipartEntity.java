/*
 * Wraps an Apache multipart entity so an upload reports progress: writeTo passes the real output
 * stream through ProgressOutputStream, which forwards each write and then gives the listener the
 * running total of bytes written so far. The constructors mirror the parent's and only add the
 * listener.
 */
package com.selrinor.tcl.tv1link;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {

	public static interface ProgressListener {
		void onProgress(long bytes);
	}

	private final ProgressListener listener;

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	public ProgressMultipartEntity(final HttpMultipartMode mode, final ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	public ProgressMultipartEntity(HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
		super(mode, boundary, charset);
		this.listener = listener;
	}



	@Override
	 public void writeTo(final OutputStream out) throws IOException {
	    // A new counting stream is made per writeTo call, so writing the entity again starts the
	    // count from 0.
	    super.writeTo(new ProgressOutputStream(out,listener));
	}


    public static class ProgressOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        /**
         * Cumulative byte count for this stream only; it is reported after the data has been
         * passed to the wrapped stream.
         */
        private long count;
        
        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.count = 0;
        }

        /**
         * Forwards the whole block in one call, e.g. writes of 4096 then 100 bytes report 4096
         * then 4196; the listener must be non-null and is called on the writing thread.
         */
        public void write(byte[] b, int offset, int len) throws IOException {                
                out.write(b, offset, len);
                count+=len;
                this.listener.onProgress(count);
        }

        public void write(int b) throws IOException {
            out.write(b);
            count++;
            this.listener.onProgress(count);
        }
    }

}
