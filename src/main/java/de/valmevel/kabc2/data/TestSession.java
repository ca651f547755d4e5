/*
 * Holds the entered and computed values of one test session in fixed-size arrays and turns some of
 * them into display strings. Stored values use -1 or an empty string as the unset marker, and the
 * string getters turn that marker into "". The index setters for rawData, indexData and percentile
 * ignore an out-of-range slot, while the plain index getters throw ArrayIndexOutOfBoundsException.
 * Behavioral observations round-trip through a flat '0'/'1' string, and the additional-point flags
 * are addressed by item number rather than by slot.
 */
package de.valmevel.kabc2.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Session record of one test run. Every getter returns the stored array itself, so a caller's
 * edits change this session directly. Serialization skips the transient fields, and readObject
 * gives them the initial values below again.
 */
public class TestSession implements Serializable
{
	private static final long serialVersionUID = -9136986014624843042L;
	private transient long testSessionID = -1;
	private transient long personID = -1;
	private int[] testDay = { -1, -1, -1 };		
	private int[] age = { -1, -1, -1 };
	private transient String remarks = "";
	private long modification = 0;
	private transient IndexValue index = null;
	private transient AnalysisValue[] analysis = null;
	/**
	 * Eighteen raw scores with -1 for unset; the whole-array setter accepts only an array of
	 * exactly this length.
	 */
	private int[] rawData = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Three flags, one each for item numbers 3, 11 and 14, reached only through isAdditionalPoints
	 * and setAdditionalPoints.
	 */
	private boolean[] additionalPoints = new boolean[3];
	private int[] indexData = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	private String[] percentileData = { "", "", "", "", "", "",
										"", "", "", "", "", "", "", "", "", "",
										"", "" };
	
	/**
	 * Eighteen percentiles where -1 means unset; getPercentileString also treats 0 and 100
	 * specially.
	 */
	private float[] percentile = { -1f, -1f, -1f, -1f, -1f, -1f, 
			// show empty fields by default
			-1f, -1f, -1f, -1f, -1f, -1f, -1f, -1f, -1f, -1f, -1f, -1f };

	private String[] comments = { "", "", "", "", "",
									"", "", "", "", "" };
	
	private boolean helpNecessary = false;
	private boolean confidence90 = false;
	private String tester = "";
	private String location = "";
	/**
	 * 18 rows of 9 flags, 162 cells in all, which is the length of the string form.
	 */
	private boolean[][] behavioralObservation = new boolean[18][9];

	private int scale = 0;
	/**
	 * Five entries ready for use; getSubIndex returns a new, unstored IndexValue for any index
	 * outside them.
	 */
	private transient IndexValue[] subIndex = { new IndexValue(), new IndexValue(), new IndexValue(), new IndexValue(), new IndexValue() };
	/**
	 * Empty until set, so isRegularScale returns false and getAdjustedSubIndex(int) throws for
	 * every index until a caller supplies an array.
	 */
	private transient IndexValue[] adjustedSubIndex = new IndexValue[0];
	private transient IndexValue[] adjustedSubIndex2 = new IndexValue[0];

	private float scaleMean = -1f;
	private int[] recall = { -1, -1, -1, -1, -1 };

	private transient ArrayList<String> note = new ArrayList<String>();



	public TestSession()
	{
	}

	
	/**
	 * Deserialization does not run this class's field initializers, so without these assignments
	 * the transient ids would read 0 and the transient arrays and list would be null. index and
	 * analysis are left alone because null is already their starting value.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		this.testSessionID = -1;
		this.personID = -1;
		this.remarks = "";
		this.subIndex = new IndexValue[] { new IndexValue(), new IndexValue(), new IndexValue(), new IndexValue(), new IndexValue() };
		this.adjustedSubIndex = new IndexValue[0];
		this.adjustedSubIndex2 = new IndexValue[0];
		this.note = new ArrayList<String>();
	}


	public int[] getAge()
	{
		return this.age;
	}


	public String getAgeLabel()
	{
		// Only a month count of exactly 1 takes the singular word: {7, 1, ...} gives "7 Jahre, 1
		// Monat" and {7, 3, ...} gives "7 Jahre, 3 Monate".
		if (this.age[1] == 1)
		{
			return new StringBuilder().append(this.age[0])
				.append(" Jahre, ").append(age[1]).append(" Monat").toString();
		}
		return new StringBuilder().append(this.age[0])
				.append(" Jahre, ").append(age[1]).append(" Monate").toString();
	}


	public int getAge(int index)
	{
		return age[index];
	}

	
	public void setAge(int[] age)
	{
		this.age = age;
	}


	public int[] getTestDay()
	{
		return testDay;
	}


	public int getTestDay(int index)
	{
		return testDay[index];
	}


	public void setTestDay(int[] testDay)
	{
		this.testDay = testDay;
	}


	public String getTestDayLabel()
	{
		// Prints the parts last to first, separated by dots; {5, 3, 12} gives "12.3.5".
		return new StringBuilder()
				.append(testDay[2])
				.append(".")
				.append(testDay[1])
				.append(".")		
				.append(testDay[0]).toString();
	}
	
	
	public void setModification(long modification)
	{
		this.modification = modification;
	}
	
	
	public long getModification()
	{
		return this.modification;
	}
	
	
	public long getTestSessionID()
	{
		return this.testSessionID;
	}
	
	
	public void setTestSessionID(long testSessionID)
	{
		this.testSessionID = testSessionID;
	}
	
	
	public long getPersonID()
	{
		return this.personID;
	}
	
	
	public void setPersonID(long personID)
	{
		this.personID = personID;
	}
	
	
	public void setRawData(int[] rawData)
	{
		// An array of any length other than 18 is dropped without notice, and the old scores stay
		// in place.
		if (rawData.length != this.rawData.length)
		{
			return;
		}
		
		this.rawData = rawData;
	}
	
	
	public void setRawData(int index, int rawData)
	{
		// An out-of-range index is ignored rather than thrown, unlike getRawData(int).
		if (index < 0 || index > this.rawData.length - 1)
		{
			return;
		}
		
		this.rawData[index] = rawData;
	}
	
	
	public int[] getRawData()
	{		
		return rawData;
	}
	
	
	public int getRawData(int index)
	{		
		return rawData[index];
	}
	
	
	public String getRawDataString(int index)
	{
		// Any negative score, the -1 marker included, prints as an empty string; 0 prints as "0".
		if (rawData[index] > -1)
		{
			return new StringBuilder().append(rawData[index]).toString();
		}
		return "";
	}
	
	
	/**
	 * There is no length check here, unlike setRawData, so the range check in setIndexData(int,
	 * int) follows whatever length was passed in.
	 */
	public void setIndexData(int[] indexData)
	{
		this.indexData = indexData;
	}
	
	
	public void setIndexData(int index, int indexData)
	{
		if (index < 0 || index > this.indexData.length - 1)
		{
			return;
		}
		
		this.indexData[index] = indexData;
	}
	
	
	public int[] getIndexData()
	{
		return indexData;
	}
	
	
	public int getIndexData(int index)
	{
		return indexData[index];	
	}
	
	
	public String getIndexDataString(int index)
	{
		if (indexData[index] > -1)
		{
			return new StringBuilder().append(indexData[index]).toString();
		}
		return "";
	}
	
	
	public void setPercentile(float[] percentile)
	{
		if (percentile.length != this.percentile.length)
		{
			return;
		}
		
		this.percentile = percentile;
	}
	
	
	public void setPercentile(int index, float percentile)
	{
		if (index < 0 || index > this.percentile.length - 1)
		{
			return;
		}
		
		this.percentile[index] = percentile;
	}
	
	
	public float[] getPercentile()
	{
		return this.percentile;
	}
	
	
	public float getPercentile(int index)
	{
		return this.percentile[index];
	}
	
	
	/**
	 * The checks use exact float comparison: 0 gives "< .1", 100 gives "> .99", -1 gives "", and
	 * any other value uses Float's own text, so 42.5f gives "42.5".
	 */
	public String getPercentileString(int index)
	{
		if (Float.compare(this.percentile[index], 0.0f) == 0)
		{
			return "< .1";
		}
		if (Float.compare(this.percentile[index], 100.0f) == 0)
		{
			return "> .99";
		}
		if (Float.compare(this.percentile[index], -1f) == 0)
		{
			return "";
		}
		
		return new StringBuilder().append(this.percentile[index]).toString();
	}
	
	
	public void setComments(String[] comments)
	{
		this.comments = comments;
	}
	
	
	/**
	 * No range check; an index outside the array throws ArrayIndexOutOfBoundsException.
	 */
	public void setComment(String comment, int index)
	{
		this.comments[index] = comment;
	}
	
	
	public String[] getComments()
	{
		return this.comments;
	}
	
	
	public String getComment(int i)
	{
		return this.comments[i];
	}
	
	
	public boolean hasComments()
	{
		// Every entry must be non-null because length() is called on each one; the first non-empty
		// comment ends the scan.
		for (int i=0; i<this.comments.length; i++)
		{
			if (this.comments[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	
	public void setTester(String tester)
	{
		this.tester = tester;
	}
	
	
	public String getTester()
	{
		return this.tester;
	}
	
	
	public String getRemarks()
	{
		return this.remarks;
	}
	
	
	public void addRemarks(String remarks)
	{
		// Each call adds one line ending in a newline; starting from "", adding "a" and then "b"
		// yields "a\nb\n".
		this.remarks = this.remarks + remarks + '\n';
	}
	
	
	public void setRemarks(String remarks)
	{
		this.remarks = remarks;
	}
	
	
	public String getLocation()
	{
		return this.location;
	}
	
	
	public void setLocation(String location)
	{
		this.location = location;
	}
	
	
	public boolean isComment()
	{
		// Same test as hasComments: true as soon as any comment is non-empty.
		for (int i=0; i<this.comments.length; i++)
		{
			if (this.comments[i].length() > 0)
			{
				return true;
			}
		}
		return false;
	}
	
	
	public boolean isConfidence90()
	{
		return this.confidence90;
	}
	
	
	public void setConfidence90(boolean confidence90)
	{
		this.confidence90 = confidence90;
	}
	
	
	public boolean isHelpNecessary()
	{
		return this.helpNecessary;
	}
	
	
	public void setHelpNecessary(boolean helpNecessary)
	{
		this.helpNecessary = helpNecessary;
	}
	
	
	public boolean[][] getBehavioralObservation()
	{
		return this.behavioralObservation;
	}
	
	
	public void setBehavioralObservation(boolean[][] behavioralObservation)
	{
		this.behavioralObservation = behavioralObservation;
	}
	
	
	public String getBehavioralObservationString()
	{
		StringBuilder sb = new StringBuilder();
		// Rows are written in order and each row's cells left to right, one character per cell, so
		// the default 18 by 9 grid gives 162 characters.
		for (int i=0; i<this.behavioralObservation.length; i++)
		{
			for (int j=0; j<this.behavioralObservation[i].length; j++)
			{
				if (this.behavioralObservation[i][j])
				{
					sb.append("1");
				}
				else
				{
					sb.append("0");
				}
			}
		}
		return sb.toString();
	}
	
	
	public void setBehavioralObservationString(String behavioralObservationString)
	{
		// nr walks the string in the same row-major order the getter writes. The string needs at
		// least one character per cell or charAt throws, and any character other than '1' clears
		// the cell.
		int nr = 0;
		for (int i=0; i<this.behavioralObservation.length; i++)
		{
			for (int j=0; j<this.behavioralObservation[i].length; j++)
			{
				if (behavioralObservationString.charAt(nr) == '1')
				{
					this.behavioralObservation[i][j] = true;
				}
				else
				{
					this.behavioralObservation[i][j] = false;
				}
				nr++;
			}
		}
	}
	
	
	public boolean isAdditionalPoints(int index)
	{
		// Only item numbers 3, 11 and 14 have a flag, in slots 0, 1 and 2; every other index reads
		// as false.
		if (index == 3)
		{
			return this.additionalPoints[0];
		}
		else if (index == 11)
		{
			return this.additionalPoints[1];
		}
		else if (index == 14)
		{
			return this.additionalPoints[2];
		}
		return false;
	}
	
	
	public void setAdditionalPoints(int index, boolean check)
	{
		// Any index other than 3, 11 or 14 is ignored.
		if (index == 3)
		{
			this.additionalPoints[0] = check;
		}
		else if (index == 11)
		{
			this.additionalPoints[1] = check;
		}
		else if (index == 14)
		{
			this.additionalPoints[2] = check;
		}
	}
	
	
	public int getScale()
	{
		return this.scale;
	}
	
	
	public void setScale(int scale)
	{
		this.scale = scale;
	}
	
	
	public IndexValue getIndex()
	{
		return this.index;
	}
	
	
	public void setIndex(IndexValue index)
	{
		this.index = index;		
	}
	
	
	public IndexValue[] getSubIndex()
	{
		return this.subIndex;
	}
	
	
	public void setSubIndex(IndexValue[] subIndex)
	{
		this.subIndex = subIndex;
	}
	
	
	public IndexValue getSubIndex(int index)
	{
		// An out-of-range index yields a new IndexValue that is not stored, so changes made to it
		// are lost.
		if (index < 0 || index >= this.subIndex.length)
		{
			return new IndexValue();
		}
		return this.subIndex[index];
	}
	
	
	public void setSubIndex(int index, IndexValue subIndex)
	{
		// No range check; this writes straight into the stored array.
		this.subIndex[index] = subIndex;
	}
	
	
	public AnalysisValue[] getAnalysis()
	{
		return this.analysis;
	}
	
	
	public void setAnalysis(AnalysisValue[] analysis)
	{
		this.analysis = analysis;
	}
	
	
	public float getScaleMean()
	{
		return this.scaleMean;
	}
	
	
	public void setScaleMean(float mean)
	{
		this.scaleMean = mean;
	}
	
	
	public int[] getRecall()
	{
		return this.recall;
	}
	
	
	public void setRecall(int[] recall)
	{
		this.recall = recall;
	}
	
	
	public IndexValue[] getAdjustedSubIndex()
	{
		return this.adjustedSubIndex;
	}
	
	
	public IndexValue getAdjustedSubIndex(int index)
	{
		// With the default empty array, any index throws.
		return this.adjustedSubIndex[index];
	}
	
	
	public void setAdjustedSubIndex(IndexValue[] adjustedSubIndex)
	{
		this.adjustedSubIndex = adjustedSubIndex;
	}
	
	
	public IndexValue[] getAdjustedSubIndex2()
	{
		return this.adjustedSubIndex2;
	}
	
	
	public IndexValue getAdjustedSubIndex2(int index)
	{
		return this.adjustedSubIndex2[index];
	}
	
	
	public void setAdjustedSubIndex2(IndexValue[] adjustedSubIndex2)
	{
		this.adjustedSubIndex2 = adjustedSubIndex2;
	}
	
	
	public String[] getPercentileData()
	{
		return this.percentileData;
	}
	
	
	public String getPercentileData(int index)
	{
		return this.percentileData[index];
	}
	
	
	public void setPercentileData(String[] percentileData)
	{
		this.percentileData = percentileData;
	}
	
	
	public void setPercentileData(String percentileData, int index)
	{
		// No range check; an index outside the array throws.
		this.percentileData[index] = percentileData;
	}
	
	
	public boolean isRegularScale(IndexValue v)
	{
		// Matches by name with equals, so v must have a non-null name; with the default empty
		// adjustedSubIndex the result is false.
		for (int i=0; i<this.adjustedSubIndex.length; i++)
		{
			if (v.getName().equals(this.adjustedSubIndex[i].getName()))
			{
				return true;
			}
		}
		return false;
	}
	
	
	public ArrayList<String> getNotes()
	{
		return this.note;
	}
	
	
	public void addNote(String text)
	{
		this.note.add(text);
	}
	
	
	public boolean hasNotes()
	{
		if (this.note.size() > 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean hasBehavioralObservations()
	{
		// Returns true as soon as one cell is set; each row is scanned to its own length.
		for (int i=0; i<this.behavioralObservation.length; i++)
		{
			for (int j=0; j<this.behavioralObservation[i].length; j++)
			{
				if (this.behavioralObservation[i][j])
				{
					return true;
				}
			}
		}
		return false;
	}
}
