/*
 * Keeps a fixed array of inventory rows, each {itemId, count, category}, with -1 as the empty id,
 * and converts it to and from bytes. Adding keeps the rows of a category ordered by id. Category 0
 * items stack up to 99 in one row, while other categories take a new row on each add. Adding and
 * counting use only the first capacity rows, whereas lookup, removal and save cover every row.
 * removeItem shifts later rows up, which keeps empty rows at the end, where the insert shifts
 * expect them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ItemSlots {
	private int [][] slots = null;
	/**
	 * Number of rows used by addEntry and canAdd; the constructor takes it as given, and those
	 * methods read rows 0..capacity-1.
	 */
	private int capacity = 0;

	public ItemSlots(int size,int capacity) {
		allocate(size,capacity);
	}
	
	private void allocate(int size,int capacity){
		slots = new int[size][3];
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
			slots[i][1] = 0;
			slots[i][2] = 0;
		}
		this.capacity = capacity;
	}
	
	/**
	 * Returns false when a stack would pass 99 (it is left at 99) or when all capacity rows are
	 * occupied. A new row goes before the first same-category row with a larger id, shifting rows
	 * down over row capacity-1; if no id is larger, it takes the first empty row. Example: with
	 * ids 3 and 7, adding 5 puts it in row 1 and moves 7 to row 2.
	 */
	private boolean addEntry(int itemId, int category) {
		int size = 0;
		if (category == 0) {
			boolean stacked = false;
			int bound = 0;
			bound = capacity;

			for (int i = 0; i < bound; i++) { // 统计已占用的格子
				if (slots[i][0] != -1) {
					size++;
				}

				if (itemId == slots[i][0] && slots[i][2] == category) {
					slots[i][1]++;
					if (slots[i][1] > 99) {
						slots[i][1] = 99;
						return false;
					}
					stacked = true;
					break;
				}
			}
			if (!stacked) {
				if (size == 0) {
					slots[0][0] = itemId;
					slots[0][1] = 1;
					slots[0][2] = category;
				} else {
					if (size >= bound) {
						return false;
					} else {
						boolean insertFlag = false;
						for (int i = 0; i < bound; i++) {
							if (slots[i][2] == category &&
									itemId < slots[i][0]) {
								for (int j = bound - 1; j > i; j--) {
									slots[j][0] = slots[j - 1][0];
									slots[j][1] = slots[j - 1][1];
									slots[j][2] = slots[j - 1][2];
								}
								slots[i][0] = itemId;
								slots[i][1] = 1;
								slots[i][2] = category;
								insertFlag = true;
								break;
							}
						}
						if (!insertFlag) {
							for (int i = 0; i < bound; i++) {
								if (slots[i][0] == -1) {
									slots[i][0] = itemId;
									slots[i][1] = 1;
									slots[i][2] = category;
									break;
								}
							}
						}
					}
				}
			}
		} else {
			// Other categories never stack: each add takes a new row with count 1, and <= places
			// it before an equal id already stored.
			int bound = 0;
			for (int i = 0; i < capacity; i++) {
				if (slots[i][0] != -1) {
					size++;
				}
			}
			bound = capacity;
			if (0 == size) {
				slots[0][0] = itemId;
				slots[0][1] = 1;
				slots[0][2] = category;
			} else {
				if (size >= bound) {
					return false;
				} else {
					boolean insertFlag = false;
					for (int i = 0; i < bound; i++) {
						if (slots[i][2] == category && itemId <= slots[i][0]) {
							for (int j = bound - 1; j > i; j--) {
								slots[j][0] = slots[j - 1][0];
								slots[j][1] = slots[j - 1][1];
								slots[j][2] = slots[j - 1][2];
							}
							slots[i][0] = itemId;
							slots[i][1] = 1;
							slots[i][2] = category;
							insertFlag = true;
							break;
						}
					}
					if (!insertFlag) {
						for (int i = 0; i < bound; i++) {
							if (slots[i][0] == -1) {
								slots[i][0] = itemId;
								slots[i][1] = 1;
								slots[i][2] = category;
								break;
							}
						}
					}
				}
			}
		}

		return true;
	}
	
	//######################################
	//查找约定物品首次在此容器的索引值
	//返回-1，表示没有找到
	//######################################
	public final int indexOf(int itemId,int category){
		for(int i=0; i<slots.length; i++){
			if ((slots[i][0]==itemId) && (slots[i][2]==category)){
                return i;
			}
		}
		//没有找到
		return -1;
	}


	/**
	 * Caps the value at the row count so the add loops stay inside the array.
	 */
	public final void setCapacity(int size) {
		capacity = size > slots.length ? slots.length : size;
	}

	public final void load(byte[] source) {
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			bais = new ByteArrayInputStream(source);
			dis = new DataInputStream(bais);

			// Each field is a single signed byte, so ids and counts survive only in -128..127; for
			// example, 200 reads back as -56. Capacity is not restored here, only cut to fit the
			// rows read, and the rows replace the old ones once all of them are read.
			int[][] rows = new int[dis.readShort()][3];
			for (int i = 0; i < rows.length; i++) {
				rows[i][0] = dis.readByte();
				rows[i][1] = dis.readByte();
				rows[i][2] = dis.readByte();
			}
			slots = rows;
			setCapacity(capacity);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the format load reads: a short row count, then id, count and category as one byte
	 * each, keeping only their low 8 bits.
	 */
	public final byte[] save() {
		byte dest[] = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeShort(slots.length);
			for (int i = 0; i < slots.length; i++) {
				int[] data = slots[i];
				dos.writeByte(data[0]);
				dos.writeByte(data[1]);
				dos.writeByte(data[2]);
			}
			dest = baos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				dos.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return dest;
	}

	/**
	 * Only the upper bound is checked; past it the result is -1 and a console message is printed.
	 */
	public final int getItemId(int index) {
		int itemId = -1;
		if (index >= slots.length) {
			System.out.println("out of item package size");
		} else {
			itemId = slots[index][0];
		}
		return itemId;
	}

	public final void clear() {
		for (int i = 0; i < slots.length; i++) {
			slots[i][0] = -1;
			slots[i][1] = 0;
			slots[i][2] = 0;
		}
	}

	/**
	 * Mirrors addEntry. A category-0 item fits if its stack is under 99, and a full stack of 99
	 * answers false even when a row is free. Otherwise it fits while fewer than capacity rows are
	 * occupied.
	 */
	public final boolean canAdd(int itemId,int category) {
		boolean canAdd = false;
		int size = 0;

		for (int i = 0; i < capacity; i++) {
			if (slots[i][0] != -1) {
				size++;
			}
			if (0==category && itemId == slots[i][0] && slots[i][2] == category) {
				if (slots[i][1]>=99){
	                return false;
				}
				canAdd = true;
				break;
			}
		}
		
		if (canAdd){
			return true;
		}

		if (size < capacity) {
			return true;
		}
		return false;
	}

	public final int getItemCount(int index) {
		int count = -1;
		if (index >= slots.length) {
			System.out.println("out of item package size");
		} else {
			count = slots[index][1];
		}
		return count;
	}
	
	//######################################
	//查找约定物品首次在此容器的索引值
	//返回-1，表示没有找到
	//######################################
	public final int findIndex(int item){
		return indexOf(item,0);
	}
	
	public final boolean addItem(int itemId) {
		return addEntry(itemId, 0);
	}

	/**
	 * Takes one from the row's count and returns true only when that empties the row, which then
	 * shifts all later rows up and blanks the last. Example: count 2 becomes 1 and returns false;
	 * count 1 leaves an empty row and returns true.
	 */
	public final boolean removeItem(int index) {
		if (index < 0 || index >= slots.length){
			return false;
		}

		int[] data = slots[index];
		if (data[0] == -1 || data[1] <= 0){
			return false;
		}

		data[1]--;
		if (data[1] <= 0) {
			slots[index][0] = -1;
			slots[index][1] = 0;
			slots[index][2] = 0;
			while (index < slots.length) {
				if (index == slots.length - 1) {
					slots[index][0] = -1;
					slots[index][1] = 0;
					slots[index][2] = 0;
				} else {
					slots[index][0] = slots[index + 1][0];
					slots[index][1] = slots[index + 1][1];
					slots[index][2] = slots[index + 1][2];
				}
				index++;
			}
			return true;
		} else {
			return false;
		}
	}
}
