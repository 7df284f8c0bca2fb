// Stand-in for the Kotlin runtime's array-extensions base class (renamed b.a.c_2) that b.a.d_2
// extends; it adds nothing that d_2 calls.
package b.a;

class c_2 {
}
