/*
 * Streams frames from the DVR on a worker thread that the constructor starts at once. run() first
 * calls prepareStream, which logs in when needed, checks the channel, optionally seeks to a
 * playback time or event, and opens the HTTP stream. It then loops: it scans for each frame
 * header, reads the header rows and the payload into one buffer, and passes each valid Frame to
 * the DecodeThread. stop() may be called from another thread and only clears running, which every
 * loop checks. Errors go through ErrorState, progress (1 to 4) and status checks go to the canvas,
 * and byte and frame counters go into LogoResources.
 */
package http;

import decoder.DecodeThread;

import dataframe.Frame;
import dataframe.Info;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import main.LiveVideoCanvas;

import parser.LoginParser;

import sys.ErrorState;
import sys.LogoResources;

public final class StreamDownloader implements Runnable
{
	private int channelId=0;
	private long seekTime=0;
	private int seekFrame=0;
	LiveVideoCanvas listener;
	Thread worker;

	private LoginParser session = null;
	private HttpConnection connection=null;
	private InputStream input=null;
	
	/**
	 * Volatile because stop() clears it from another thread while run() is blocked in a read or is
	 * between reads.
	 */
	private volatile boolean running=false;
	private boolean active=false;
	/**
	 * Set only when stop() has already queued an asynchronous kick, so that run() skips its own
	 * forceKick on exit.
	 */
	private boolean stopped=false;
	
	private long chunkStart =0;
	private long elapsedTotal =0;
	
	private DecodeThread decoder;
	
	/**
	 * All fields are assigned before worker.start(), because run() reads them on the new thread.
	 * The global byte counters are reset for each new downloader.
	 */
	public StreamDownloader(int id, long t, int frame, DecodeThread decoder, LiveVideoCanvas listener)
	{
		this.decoder=decoder;
		this.listener=listener;
		channelId=id;
		seekTime=t;
		seekFrame=frame;
		LogoResources.totalBytes=0;
		LogoResources.frameBytes=0;

		chunkStart =0;
		elapsedTotal =0;
		running=false;
		this.worker =new Thread(this);
		this.worker.start();
	}
	
	final public boolean isActive()
	{
		return active;
	}
	
	/**
	 * Only clears the flag, so the loop ends once its current read returns. When an error is
	 * pending, the session is also kicked right away.
	 */
	final public void stop()
	{
		running=false;
		if (ErrorState.hasError())
		{
			DvrClient.forceKickAsync();
			stopped=true;
		}
	}
	
	/**
	 * When any step reports an error, the later steps are skipped, so input stays null and run()
	 * never enters its loop. Seeking happens only when a time or frame was given, and a non-zero
	 * frame takes precedence over the time. A channel number above the reported count gives error
	 * 23.
	 */
	private void prepareStream()
	{
		session = DvrClient.getLoginParser();
		if (!session.isLoggedIn())
		{
			listener.setProgress((byte) 1);
			DvrClient.login();
		}
		if (!ErrorState.hasError())
		{
			session = DvrClient.getLoginParser();
			listener.setChannelCount(session.getChannelCount());
			if (channelId>session.getChannelCount())
			{
				ErrorState.reportError(23);
				return;
			}
			listener.message=session.getCameraTitle(channelId);
			DvrClient.setBandwidthLow();
			if ((seekTime!=0 || seekFrame!=0))
			{
				DvrClient.showChannel(channelId);
				if (seekFrame==0)
					DvrClient.setPlaybackStart(seekTime);
				else
					DvrClient.setEvent(seekFrame);
			}
		}

		if (!ErrorState.hasError())
		{
			listener.setProgress((byte) 2);
			openConnection();
		}
	}
	
	/**
	 * A reply other than 200 is turned into an IOException, so it is reported as error 46 along
	 * with connection failures, and input stays null.
	 */
	private void openConnection()
	{
		String strURL = DvrClient.getBaseUrl();

		int code = 0;
		String strParam = "?intra" + channelId + ".mp4&Stream=1&THREAD_ID=";

		strURL += "/ivop.get" + strParam + DvrClient.getThreadId();
		try
		{
			this.connection=(HttpConnection)Connector.open (strURL);
			if ((code = this.connection.getResponseCode()) != HttpConnection.HTTP_OK)
			{
				throw new IOException("HTTP response code: " + code);
			}
			this.input = this.connection.openInputStream();
		}
		catch(IOException e)
		{
		    ErrorState.reportErrorWithCause(46, e);
			return;
		}
	}
	
	private static void checkNoVideo(String sMessage)
	{
		int index=sMessage.indexOf("NO VIDEO");
		if (index!=-1)
		{
			ErrorState.reportError(41);
		}
		else
		{
			ErrorState.reportError(100);
		}
	}

	/**
	 * Reads until length bytes arrive or the stream ends. It returns false only when nothing was
	 * read or the range does not fit b. A short read still returns true: asking for 10 bytes when
	 * 4 arrive before the end gives true.
	 */
	private boolean readBytes(byte[] b, int off, int length) throws Exception
	{
		if (this.input==null) return false;
		if (b==null || length==0)
		{
			return false;
		}
		if (b.length < off + length)
		{
			return false;
		}

		int count = 0;
		int data = 0;
		while (count < length && data!=-1 && (data = input.read(b, off + count, length - count))!=-1)
		{
			count += data;
		}
		if (count==0 && data==-1)
		{
			return false;
		}
		return true;
	}
	
	public final void run()
	{
		this.active=true;
		
		byte buffer[] = new byte[4096];
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		prepareStream();
		// On error, running stays false, so the loop below is skipped and only the cleanup runs.
		if (ErrorState.hasError())
		{
			listener.checkStatus();
		}
		else
		{
			running=true;
			listener.setProgress((byte) 3);
			decoder.start();
		}

		int index=0;
		int available=0;
		boolean drop=false;
		Info info=null;
		int readed;
		try
		{
			while (running)
			{
				index=0;
				available=0;
				drop=false;
				info = new Info();

				chunkStart =new Date().getTime();
				if (running && readBytes(buffer, 0, Info.prefixSize))
				{
					available = Info.prefixSize;
				}
				else
				{
					throw new Exception("we cannot even download an static DVR-header from stream!! ouch!!!");
				}
				
				// Slides a prefixSize-long window forward one byte at a time until it starts with
				// an HTML marker or with a header that Info accepts.
				while (running && !drop)
				{
					if ((buffer[index] == '<') && (buffer[index + 1] == 'H') && (buffer[index + 5] == '>'))
					{
						drop=true;
						// Reads the rest of the HTML reply byte by byte until the stream ends or
						// the buffer is full, since readBytes will not write past the buffer's
						// end.
						while (readBytes(buffer, available, 1))
						{
							available++;
						}
						break;
					}
					else if ((buffer[index] == '@') && (buffer[index + 1] == '2'))
					{
						info = new Info(buffer, index);
						if (info.hasData())
						{
							drop=true;
							LogoResources.frameCount++;
						}
					}

					if (drop)
					{
						break;
					}

					if (readBytes(buffer, available, 1))
					{
						index+=1;
						available+=1;
					}
					else
					{
						throw new Exception("we cannot download data from stream!! ouch!!!");
					}
					LogoResources.totalBytes+=1;
					
					// move the unscanned bytes to the front when the buffer runs low
					if (buffer.length-available<500)
					{
						// For example, index 3590 and available 3600 copy 10 bytes to the front,
						// leaving index 0 and available 10.
						int to=0;
						for (int i=index; i<available; i++)
							buffer[to++]=buffer[i];
						available=to;
						index=0;
					}
				} // while (!drop)
				
				// Copies from the match onward: the header prefix for a frame, or the page read so
				// far for an HTML reply.
				stream.write(buffer, index, available-index);
				if (drop && buffer[index] == '<') // the DVR answered with an HTML page instead of frames
				{
				    String message = stream.toString();
				    checkNoVideo(message);
				    // A NO VIDEO reply during paused event playback ends the stream quietly with
				    // the error cleared.
				    if (seekFrame!=0 && ErrorState.isNoVideoError() && listener.paused)
				    {
				    	running=false;
				    	ErrorState.clearError();
				    }
				    else
				    	listener.checkStatus();
				}
				
				if (running && drop && buffer[index]=='@')
				{
					int nbytes = info.getRowCount();
					// The rows are read into the buffer from offset 0, so their count must fit it.
					// They overwrite the prefix, which is already in stream.
					if (nbytes < 0 || nbytes > buffer.length)
					{
						throw new Exception("invalid row count in frame header: " + nbytes);
					}

					if (nbytes != 0 && readBytes(buffer, 0, nbytes))
					{
						info.load(buffer, 0);
					}
					stream.write(buffer, 0, nbytes);
					
					int left = info.getSize();
					if (left < 0)
					{
						throw new Exception("invalid frame size in frame header: " + left);
					}

					// While more than a buffer's worth remains, a single read takes whatever
					// arrives. The last 4096 bytes or fewer are read whole by readBytes. For
					// example, 10000 left may arrive as 4096, then 4096, then 1808.
					drop=false;
					while (!drop && running)
					{
						int maxcount = buffer.length;
						readed=0;
						
						if (left>maxcount)
						{
							readed = input.read(buffer);
							if (readed < 0)
							{
								throw new Exception("we cannot download data from stream!! ouch!!!");
							}
							stream.write(buffer, 0, readed);
							left -= readed;
						}
						else if (left == 0)
						{
							drop=true;
						}
						else if (readBytes(buffer, 0, left))
						{
							stream.write(buffer, 0, left);
							drop=true;
						}
						else
						{
							throw new Exception("we cannot download data from stream!! ouch!!!");
						}
					}

					LogoResources.frameBytes+=stream.size();
					
					if (drop && running && info.isValid())
					{
						Frame frame = new Frame(info, stream.toByteArray());
						// chunkStart now holds this frame's duration. downloadTime is the running
						// average, e.g. 600 ms over 3 frames gives 200.
						chunkStart =new Date().getTime()-chunkStart;
						elapsedTotal +=chunkStart;
						if (LogoResources.frameCount!=0)
							LogoResources.downloadTime = elapsedTotal/LogoResources.frameCount;
						
						if (LogoResources.frameCount==1)
						{
							listener.setProgress((byte) 4);
						}

						decoder.submit(frame);
					}
				}
				stream.reset();
			}
		}
		catch (InterruptedException inter) 
		{
			running=false;
		}
		catch (Exception e)
		{
		    ErrorState.reportErrorWithCause(45, e);
			listener.checkStatus();
		}
		
		try
		{
			// Releases the DVR session unless stop() already did, then closes the stream. Close
			// failures are ignored so that active is still cleared.
			if (!stopped)
			{
				if (DvrClient.getThreadId()!=null)
				{
					DvrClient.forceKick();
				}
			}
			if (this.input!=null) this.input.close();
			if (this.connection!=null) this.connection.close();
			stream.close();
		}
		catch (IOException e) 
		{
		}
		this.active=false;
		return;
	}
}
