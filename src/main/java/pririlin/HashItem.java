/*
 * Mutable record of package-private fields with no methods, read and written directly by the
 * package.
 */
package pririlin;

class HashItem { // 置换表项结构
    byte depth, flag;
    short vl;
    int mv, zobristLock;
}
