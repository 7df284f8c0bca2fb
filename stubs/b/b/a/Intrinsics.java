// Stand-in for the Kotlin runtime's null checks, under the renamed package and member names that
// b.a.d_2 calls: b(value, name) checks a non-null parameter, a(value, expression) a non-null result.
package b.b.a;

public class Intrinsics {

    public static void b(Object value, String paramName) {
        if (value == null) {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            throw new IllegalArgumentException("Parameter specified as non-null is null: method "
                    + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + paramName);
        }
    }

    public static void a(Object value, String expression) {
        if (value == null) {
            throw new IllegalStateException(expression + " must not be null");
        }
    }
}
