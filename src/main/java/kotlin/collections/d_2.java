package kotlin.collections;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

class d_2 extends ArraysKt__ArraysKt
{
	/**
	 * Returns the list ArraysUtilJVM.asList builds over the array; the raw List is returned
	 * unchecked as List<T>.
	 */
	public static final <T> List<T> asList(T[] array)
	{
		Intrinsics.checkParameterIsNotNull(array, "$this$asList");
		List list = ArraysUtilJVM.asList(array);
		Intrinsics.checkExpressionValueIsNotNull(list, "ArraysUtilJVM.asList(this)");
		return list;
	}
}
