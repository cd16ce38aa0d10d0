/*
 * A growable bit set that stores 32 positions per int, with position 0 at the most significant bit
 * of word 0. Besides the words it tracks limit, one past the highest position written, and an
 * isNot flag that makes every read at or past limit return 1 instead of 0. Maps are built from a
 * '0'/'1' string or a bit count and filled through set and unset. and, or, not and logic return
 * new maps over fresh arrays, and toString, getTargetIndexes and count read positions below limit.
 */
package org.apache.hadoop.hdfs.nodelabel;

import java.util.Arrays;

public class BitMap{

    /**
     * Status value compared against get's 0/1 result by getTargetIndexes and count.
     */
    public static final int BIT_SET = 1;

    private static final int BIT_UNSET = 0;
    private static final int ALL_BITS_SET = -1;

    private static final int INITIAL_CAPACITY = 128;

    /**
     * 5 shift bits give 32 positions per int; POS_MASK (31) picks the bit within a word, and
     * MASK_INIT shifted right by it selects that bit, e.g. pos 33 is word 1, mask 0x40000000.
     */
    private static final int CAP_OFFSET = 5;
    private static final int CAP_FACTOR = 1 << CAP_OFFSET;
    private static final int POS_MASK = CAP_FACTOR - 1;
    private static final int MASK_INIT = 0x80000000;

    //是否是相反的位图
    private boolean isNot = false;
    //最大的容量
    private int capacity;
    //存放位图
    private int[] map;
    /**
     * One past the highest position passed to set or unset; get returns the default at or past it,
     * and toString cuts its output to this length.
     */
    private int limit;

    /**
     * Growth step used by growCapacity; maps built by the private constructor always use
     * INITIAL_CAPACITY here.
     */
    private int initialCapacity;

    /**
     * Each '1' is set and each '0' cleared, so both move limit; any other character is skipped and
     * neither changes the bit nor extends limit.
     */
    public BitMap(String bitMap) {

        int cap = bitMap.length();
        // Rounds up to whole words, e.g. length 70 gives 2 words, then 3 because 70 % 32 != 0, so
        // capacity is 96.
        int ints = cap >> CAP_OFFSET;
        if (cap % CAP_FACTOR != 0) {
            ints ++;
        }
        this.capacity = ints * CAP_FACTOR;
        this.map = new int[ints];
        this.limit = 0;
        this.initialCapacity = cap;

        for(int i = 0;i < bitMap.length();i++){
            if('1' == bitMap.charAt(i)){
                set(i);
            }else if('0' == bitMap.charAt(i)){
                unset(i);
            }
        }
    }

    /**
     * 128 positions, which is 4 words.
     */
    public BitMap() {
        this(INITIAL_CAPACITY);
    }

    public BitMap(int cap) {
        int ints = cap >> CAP_OFFSET;
        if (cap % CAP_FACTOR != 0) {
            ints ++;
        }
        this.capacity = ints * CAP_FACTOR;
        this.map = new int[ints];
        this.limit = 0;
        this.initialCapacity = cap;
    }

    /**
     * Wraps the given array without copying.
     */
    private BitMap(int[] map, int limit, boolean isNot) {
        this.map = map;
        this.capacity = map.length * CAP_FACTOR;
        this.limit=limit;
        this.isNot=isNot;
        this.initialCapacity = INITIAL_CAPACITY;
    }

    public int size() {
        return limit;
    }

    /**
     * Changes only limit; the array is not resized, and get indexes the array for every position
     * below limit.
     */
    public void setSize(int size) {
        this.limit = size;
    }

    public int capacity() {
        return capacity;
    }

    /**
     * Returns the bit's previous value (0 or 1) and extends limit to pos + 1 when pos is at or
     * past it.
     */
    public int set(int pos) {
        ensureCapacity(pos);
        if (pos >= limit) {
            this.limit = pos + 1;
        }

        int mapPos = pos >> CAP_OFFSET;
        int mask = MASK_INIT >>> (pos & POS_MASK);
        int tmp = map[mapPos];
        map[mapPos] = tmp | mask;

        return (tmp & mask) == 0 ? 0 : 1;
    }

    private void ensureCapacity(int pos) {
        // Grows repeatedly until pos fits below capacity.
        while (pos >= this.capacity) {
            growCapacity();
        }
    }

    /**
     * Clears the bit and returns its previous stored value; a position at or past limit extends
     * limit to cover pos.
     */
    public int unset(int pos) {
        ensureCapacity(pos);
        if (pos >= this.limit) {
            this.limit = pos + 1;
        }

        int mapPos = pos >> CAP_OFFSET;
        int mask = MASK_INIT >>> (pos & POS_MASK);
        int tmp = map[mapPos];
        // XOR with all ones inverts the mask, so the AND below keeps every bit except the target.
        mask ^= ALL_BITS_SET;
        map[mapPos] = tmp & mask;

        // ~mask restores the single-bit mask, so this reports the value before clearing.
        return (tmp & (~mask)) == 0 ? 0 : 1;
    }

    public int get(int pos) {
        // Unwritten positions read as 1 in a complemented map and 0 otherwise.
        if (pos >= this.limit) return isNot ? 1 : 0;

        int mapPos = pos >> CAP_OFFSET;
        int mask = MASK_INIT >>> (pos & POS_MASK);
        int tmp = map[mapPos];

        return (tmp & mask) == 0 ? 0 : 1;
    }

    private void growCapacity() {
        // The new array is zero-filled, so words past the copied ones read as 0.
        int[] newMap = new int[map.length + this.initialCapacity];
        capacity += this.initialCapacity;
        System.arraycopy(map, 0, newMap, 0, map.length);
        map = newMap;
    }

    /**
     * Words both maps have are ANDed; words only the longer map has count as ANDed with all ones
     * if the shorter map is complemented, otherwise with zero.
     */
    public BitMap and(BitMap that) {
        int max = Math.max(map.length, that.map.length);
        int min = Math.min(map.length, that.map.length);
        int[] tmp = new int[max];
        for (int i = 0; i < min; i++) {
            tmp[i] = map[i] & that.map[i];
        }
        if (min != max) {
            BitMap larger = map.length > that.map.length ? this : that;
            BitMap smaller = map.length > that.map.length ? that : this;
            for (int i = min; i < max; i++) {
                tmp[i] = smaller.isNot ? larger.map[i]: 0;
            }
        }
        // Positions past limit read as 1 only where both sides read 1 there.
        return new BitMap(tmp, Math.max(limit, that.limit), isNot && that.isNot);
    }

    /**
     * Words only the longer map has are kept as they are, unless the shorter map is complemented,
     * in which case they become all ones.
     */
    public BitMap or(BitMap that){
        int max = Math.max(map.length, that.map.length);
        int min = Math.min(map.length, that.map.length);

        int[] tmp = new int[max];
        for (int i = 0; i < min; i++) {
            tmp[i] = map[i] | that.map[i];
        }

        if (max != min) {
            BitMap larger = map.length > that.map.length ? this : that;
            BitMap smaller = map.length > that.map.length ? that : this;
            for (int i = min; i < max; i++) {
                tmp[i] = smaller.isNot ? ALL_BITS_SET : larger.map[i];
            }
        }

        // Positions past limit read as 1 where either side reads 1 there.
        return new BitMap(tmp, Math.max(limit, that.limit), isNot || that.isNot);
    }

    /**
     * Inverts whole words, including bits past limit, and always marks the result complemented so
     * reads past limit return 1.
     */
    public BitMap not() {
        int[] tmp = new int[map.length];
        for (int i = 0; i < tmp.length; i++) {
            tmp[i] = ~map[i];
        }
        return new BitMap(tmp, limit, true);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i : map) {
            // Integer.toBinaryString drops leading zeros, so each word is left-padded to 32
            // characters before the whole string is cut to limit, e.g. word 0x40000000 with limit
            // 3 gives "010".
            String str = Integer.toBinaryString(i);
            int strLength = str.length();
            while (strLength++ < CAP_FACTOR) sb.append(0);
            sb.append(str);
        }
        while (sb.length() > limit) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * With not false this is a copy on a cloned array whose isNot is false even if this map was
     * complemented.
     */
    public BitMap logic(boolean not) {
        if (not) {
            return not();
        } else {
            return new BitMap(map.clone(), limit, false);
        }
    }

    /**
     * Collects positions below newLimit whose bit equals status; in a complemented map looking for
     * 1, all positions from limit up to newLimit also count, e.g. bits "010", isNot, newLimit 5
     * gives [1, 3, 4].
     */
    public int[] getTargetIndexes(int status, int newLimit) {
        int[] indexes = new int[newLimit];
        int size = 0;
        int minLimit = Math.min(limit, newLimit);
        for (int i = 0; i < minLimit; i++) {
            if (get(i) == status) indexes[size++] = i;
        }
        if (newLimit > limit && isNot && status == BIT_SET) {
            for (int i = limit; i < newLimit; i++) {
                indexes[size++] = i;
            }
        }
        if (size > 0) return Arrays.copyOf(indexes, size);
        else return new int[0];
    }

    /**
     * Only positions below limit are counted, whatever isNot is.
     */
    public int count(int status) {
        int result = 0;
        for (int i = 0; i < limit; i++) {
            if (get(i) == status) result++;
        }
        return result;
    }
}
