/*
 * Loads a tab-separated score table from a class-path resource chosen by subtest index and indexes
 * it per column. The first row gives the item names, and each later row gives values per item plus
 * a raw score in its last column. For each item it keeps the values in row order in an IntegerList
 * and maps each value to that row's raw score in an IntegerMap. Indexes other than 0, 7, 10 and 16
 * return before any table is built.
 */
package de.valmevel.kabc2.gui.dataentry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class ComplexTask {
	
	private IntegerList[] itemData;
	private IntegerMap[] itemMap;
	private String[] header;
	
	public ComplexTask(int index){
		ArrayList<String[]> lines;
		if(index==0) lines = getLines("u1.dat");
		else if(index==7) lines = getLines("u8.dat");
		else if(index==10) lines = getLines("u11.dat");
		else if(index==16) lines = getLines("u17.dat");
		else return;
		
		// first line holds the item headers, the last column holds the raw score
		int length = lines.get(0).length-1;
		header = new String[length+1];
		itemMap = new IntegerMap[length];
		itemData = new IntegerList[length];
		header[0] = "---";
		for(int i=0; i<length; i++){
			header[i+1] = lines.get(0)[i];
			itemMap[i] = new IntegerMap();
			itemData[i] = new IntegerList();
			for(int j=1; j<lines.size(); j++){
				// Empty cells are skipped, so items may have value lists of different lengths.
				if(lines.get(j)[i].length()>0){
					// A value that repeats in one column stays twice in the list, but the map
					// keeps the score of the later row.
					itemMap[i].put(Integer.parseInt(lines.get(j)[i]), Integer.parseInt(lines.get(j)[length]));
					itemData[i].add(Integer.parseInt(lines.get(j)[i]));
				}
			}
		}
	}
	
	public int[] getValues(int itemIndex){
		// Builds a new int array from the list; the array passed in only satisfies the signature.
		return itemData[itemIndex].toArray(new int[itemData[itemIndex].size()]);
	}
	
	/**
	 * pointsIndex is a position in the item's value list, and that value is looked up in the map;
	 * -1 stands for no mapping.
	 */
	public int getPoints(int itemIndex, int pointsIndex){
		Integer i = itemMap[itemIndex].get(itemData[itemIndex].get(pointsIndex));
		if(i==null) return -1;
		else return i;
	}
	
	public String[] getHeader(){
		return header;
	}
	
	/**
	 * Resolves the resource relative to this class's package, reads it as UTF-8 and splits each
	 * line on tabs. After an IOException it returns an empty list.
	 */
	public ArrayList<String[]> getLines(String path){
		ArrayList<String[]> list = new ArrayList<>();
		try (InputStream in = this.getClass().getResourceAsStream(path);
				BufferedReader input = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			String line = null;
			while((line = input.readLine()) != null){
				list.add(line.split("\t"));
			}
			return list;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ArrayList<>();
	}
	
	protected class IntegerList extends ArrayList<Integer>{
		private static final long serialVersionUID = -1681698567844087979L;
		
		public IntegerList(){}
		
		/**
		 * Ignores its argument and always allocates an array of the list's size, unboxing each
		 * element.
		 */
		public int[] toArray(int[] array){
			int[] a = new int[this.size()];
			for(int i=0; i<a.length; i++){
				a[i]=this.get(i);
			}
			return a;
		}
	}
	
	protected class IntegerMap extends HashMap<Integer, Integer>{
		private static final long serialVersionUID = 8829994366923151814L;
		
		public IntegerMap(){super();}
	}

}
