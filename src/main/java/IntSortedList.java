/**
 * Keeps a growable int array whose first size slots are in use, and grows capacity in steps of 20,
 * so a request for 45 from 0 gives 60. insertGap opens count slots at an index by shifting the
 * tail up, and add, extend and insertValue build on it. removeRange closes a gap. Either method
 * does nothing for an out-of-range index. addSorted keeps ascending order without duplicates only
 * if every value arrived through it, and it returns false on a duplicate. indexOf and remove scan
 * linearly. The copy constructor copies size values into an array of the source's capacity.
 */
public final class IntSortedList {

    public int capacity;
    public int size;
    public int bufferA;
    public int bufferB;
    public int[] values;

    public IntSortedList() {
        this.bufferA = 20;
        this.bufferB = 20;
        this.values = null;
    }

    public IntSortedList(IntSortedList source) {
        this.bufferA = 20;
        this.bufferB = 20;
        this.values = null;
        this.capacity = source.capacity;
        this.size = source.size;
        this.bufferA = source.bufferA;
        this.bufferB = source.bufferB;
        if(this.capacity != 0) {
            this.values = new int[this.capacity];
            System.arraycopy(source.values, 0, this.values, 0, this.size);
        }
    }

    private void ensureCapacity(int required) {
        if(capacity < required) {
            while(capacity < required) {
                capacity += 20;
            }
            int[] newValues = new int[capacity];
            if(values != null) {
                System.arraycopy(values, 0, newValues, 0, size);
            }
            values = newValues;
        }
    }

    public final void extend(int count) {
        insertGap(count, size);
    }

    public final void insertGap(int count, int index) {
        int oldSize = size;
        if(index >= 0 && index <= oldSize) {
            ensureCapacity(oldSize + count);
            System.arraycopy(values, index, values, count + index, oldSize - index);
            size = oldSize + count;
        }
    }

    public final void add(int value) {
        insertValue(value, size);
    }

    private void insertValue(int value, int index) {
        if(index >= 0 && index <= size) {
            insertGap(1, index);
            values[index] = value;
        }
    }

    public final void removeRange(int count, int index) {
        int oldSize = size;
        if(count > 0 && index >= 0 && index <= oldSize - count) {
            System.arraycopy(values, index + count, values, index, (oldSize - index) - count);
            size = oldSize - count;
        }
    }

    private void removeAt(int index) {
        removeRange(1, index);
    }

    public final void clear() {
        size = 0;
    }

    public final boolean addSorted(int value) {
        int i = 0;
        while(i < size) {
            if(values[i] < value) {
                i++;
                continue;
            } else if(values[i] == value) {
                return false;
            }
            break;
        }
        insertValue(value, i);
        return true;
    }

    public final int indexOf(int value) {
        int i = 0;
        while(i < size) {
            if(value == values[i]) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public final boolean remove(int value) {
        int index = indexOf(value);
        if(-1 == index) {
            return false;
        }
        removeAt(index);
        return true;
    }

}
