/*
 * Chooses where native string buffers live: HEAP uses the shared IMemory malloc, realloc and free,
 * while stack returns an allocator whose blocks belong to a VirtualStack frame.
 */
package io.karma.jvn.memory;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public interface IStringAllocator {
    IStringAllocator HEAP = new IStringAllocator() {
        @Override
        public long allocate(long size) {
            return IMemory.INSTANCE.malloc(size);
        }

        @Override
        public void free(long mem) {
            IMemory.INSTANCE.free(mem);
        }

        @Override
        public long reAllocate(long mem, long size) {
            return IMemory.INSTANCE.realloc(mem, size);
        }
    };

    /**
     * Each call makes a new allocator bound to the given frame, and its blocks go away when that
     * frame is released.
     */
    static @NotNull IStringAllocator stack(final @NotNull VirtualStack frame) {
        return new IStringAllocator() {
            @Override
            public long allocate(final long size) {
                return frame.alloc(size);
            }

            // Stack memory is released together with its frame
            @Override
            public void free(final long mem) {
            }

            @Override
            public long reAllocate(final long mem, final long size) {
                // The old block is not released; both stay until the frame is popped. Example: old
                // string "abc" with size 2 copies 2 bytes without the terminator, while size 8
                // copies all 4.
                final var newMem = frame.alloc(size);
                // Copies the old string with its terminator, at most size bytes, so nothing past
                // the old block is read.
                IMemory.INSTANCE.memcpy(mem, newMem, Math.min(size, IMemory.INSTANCE.strlen(mem) + 1L));
                return newMem;
            }
        };
    }

    long allocate(final long size);

    void free(final long mem);

    long reAllocate(final long mem, final long size);
}
