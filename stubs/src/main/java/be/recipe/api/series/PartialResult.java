// Stand-in for the Recip-e API (outside code): one page of a longer series of results.
package be.recipe.api.series;

import java.util.List;

import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

public interface PartialResult<T> {
    List<T> list();

    boolean hasMore();

    class Simple<T> implements PartialResult<T> {
        private final Supplier<Stream<T>> items;
        private boolean hasMore;

        public Simple(Supplier<Stream<T>> items) {
            this.items = items;
        }

        public static <T> Simple<T> empty() {
            return new Simple<T>(new Supplier<Stream<T>>() {
                @Override
                public Stream<T> get() {
                    return RefStreams.empty();
                }
            });
        }

        public Simple<T> hasMore(boolean hasMore) {
            this.hasMore = hasMore;
            return this;
        }

        @Override
        public boolean hasMore() {
            return hasMore;
        }

        @Override
        public List<T> list() {
            return items.get().collect(Collectors.<T>toList());
        }
    }
}
