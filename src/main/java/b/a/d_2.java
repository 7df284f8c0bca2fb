package b.a;

import java.util.List;

import b.b.a.Intrinsics;

class d_2 extends c_2
{
	/**
	 * Returns the list ArraysUtilJVM.asList builds over the array; the raw List is returned
	 * unchecked as List<T>.
	 */
	public static final <T> List<T> a(T[] array)
	{
		Intrinsics.b(array, "$this$asList");
		List list = ArraysUtilJVM.asList(array);
		Intrinsics.a(list, "ArraysUtilJVM.asList(this)");
		return list;
	}
}
