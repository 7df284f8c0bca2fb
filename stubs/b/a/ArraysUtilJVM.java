// Stand-in for the Kotlin runtime's ArraysUtilJVM (renamed package b.a): asList gives a fixed-size
// list backed by the array, so writes through the list show in the array.
package b.a;

import java.util.Arrays;
import java.util.List;

class ArraysUtilJVM {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
