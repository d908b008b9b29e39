/*
 * Holds one process-wide set of recording parameters, created lazily by getInstance and changed
 * through setters that check nothing. Every field starts at -1, -1.0, an empty name or false,
 * which callers can test as unset.
 */
package com.pelnevan;

public class RecorderSettings
{
	/**
	 * These fields are package-private, so classes in this package read them directly; only scale,
	 * quality and duration have getters.
	 */
	int width;
	int height;
	int frameRate;
	Double ratio;
	String name;

	boolean enabled;
	Double scale;
	int quality;
	int duration;
	int bufferSize;
	int threshold;
	int timeout;

	private RecorderSettings()
	{
		width = -1;
		height = -1;
		frameRate = -1;
		ratio = -1.0D;
		name = "";

		enabled = false;
		scale = -1.0D;
		quality = -1;
		duration = -1;
		bufferSize = -1;
		threshold = -1;
		timeout = -1;
	}

	private static RecorderSettings instance = null;
	/**
	 * The instance is created inside a class-level lock, so two threads calling first at once
	 * still get one instance; later calls return that same object.
	 */
	public static RecorderSettings getInstance()
	{
		//return singleton instance
		synchronized(RecorderSettings.class)
		{
			if(instance == null)
			{
				//create an instance if
				//there is no instance
				instance = new RecorderSettings();
			}
		}//end -- synchronized
		return instance;
	}//end -- getInstance
	
	public void setWidth(int width) 
	{
		this.width = width;
	}

	public void setHeight(int height) 
	{
		this.height = height;
	}

	public void setFrameRate(int frameRate) 
	{
		this.frameRate = frameRate;
	}

	public void setRatio(Double ratio) 
	{
		this.ratio = ratio;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	public Double getScale() 
	{
		return scale;
	}

	public void setScale(Double scale) 
	{
		this.scale = scale;
	}

	public int getQuality() 
	{
		return quality;
	}

	public void setQuality(int quality) 
	{
		this.quality = quality;
	}
	
	public int getDuration() 
	{
		return duration;
	}
	
	public void setDuration(int duration) 
	{
		this.duration = duration;
	}
	
	public void setBufferSize(int bufferSize) 
	{
		this.bufferSize = bufferSize;
	}
	
	public void setThreshold(int threshold) 
	{
		this.threshold = threshold;
	}

	public void setTimeout(int timeout) 
	{
		this.timeout = timeout;
	}

}
