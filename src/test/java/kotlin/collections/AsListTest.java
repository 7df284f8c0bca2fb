/*
 * Checks that d_2.asList returns a list backed by the array, so a change made on either side shows
 * in the other. It also checks that a null array fails with an IllegalArgumentException whose
 * message names both the parameter and the method.
 */
package kotlin.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class AsListTest {

    @Test
    public void listIsAViewOfTheArray() {
        String[] array = {"a", "b", "c"};
        List<String> list = d_2.asList(array);
        assertEquals(3, list.size());
        list.set(1, "x");
        assertArrayEquals(new String[]{"a", "x", "c"}, array);
        array[2] = "y";
        assertEquals("y", list.get(2));
    }

    @Test
    public void nullArrayFailsWithTheParameterName() {
        try {
            d_2.asList((String[]) null);
            fail();
        } catch (IllegalArgumentException e) {
            // Both parts must appear: the parameter name $this$asList and the fully qualified
            // method name.
            assertTrue(e.getMessage(), e.getMessage().contains("$this$asList"));
            assertTrue(e.getMessage(), e.getMessage().contains("kotlin.collections.d_2.asList"));
        }
    }
}
