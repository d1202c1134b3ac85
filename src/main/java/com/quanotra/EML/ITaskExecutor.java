/*
 * Contract for running engine tasks at one of three priorities. Its nested NativeAdapter ties a
 * Java executor to a native stub that is created in its constructor, and finalize calls the native
 * destroy.
 */
package com.quanotra.EML;

public interface ITaskExecutor {
    public static enum Priority {
        PRIORITY_LOW,
        PRIORITY_NORMAL,
        PRIORITY_HIGH
    };
    
    public void execute(IEngineTask task, Priority priority);
    
    public NativeAdapter getNativeAdapter(); // implementation-specific

    public static class NativeAdapter {
        private int mNativeID;
        
        public NativeAdapter(ITaskExecutor localiser) {
            createNativeStub(localiser);
        }
        
        public native void destroy();
        
        @Override
        protected void finalize() {
            destroy();
        }

        private native int createNativeStub(ITaskExecutor localiser);
        private static native void initIDs();

        static {
            // initIDs runs once when the class loads, before any adapter is constructed.
            initIDs();
        }
    }
}
