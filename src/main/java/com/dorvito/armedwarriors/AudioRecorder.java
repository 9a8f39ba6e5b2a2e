/*
 * Records microphone audio and hands the bytes to native code through
 * DemoRenderer.nativeSendRecordData, using one of two paths. start and stop encode AMR-NB into
 * temp.amr in the resource directory; stop then reads the whole file and sends it. record instead
 * reads raw 8 kHz mono 16-bit PCM, reduces each sample to one unsigned byte, and loops until stop
 * sets isStop from another thread or MAXLEN milliseconds pass. It then writes the bytes to
 * test.bin and sends them.
 */
package com.dorvito.armedwarriors;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.nordanix.armedheroes.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder {

	private MediaRecorder recorder;
	String outpath;
	/**
	 * Volatile because stop is called from a different thread than the one looping in record.
	 */
	private volatile boolean isStop;
	/**
	 * Upper bound on record's capture time in milliseconds, so 20000 caps it at 20 seconds.
	 */
	private static final int MAXLEN=20000;

	public void start() throws IOException {
		killMediaRecorder();
		outpath = Bridge.getResPath(MainActivity.RES_PATH_NAME)+"temp.amr";
		File outFile = new File(outpath);
		// Deleting any previous capture makes the recorder write a fresh file.
		if (outFile.exists())
		{
			outFile.delete();
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(outpath);
		recorder.prepare();
		recorder.start();
	}
	private void killMediaRecorder() {
		if (recorder != null) {
			recorder.release();
		}
	}

	public void stop() throws IOException {
		// Set before the null check so a running record loop ends even when no MediaRecorder
		// exists.
		isStop = true;
		if (recorder!=null)
		{
			recorder.stop();
			FileInputStream fis=new FileInputStream(outpath);
			// The file size is taken from available() and filled with a single read call.
			byte[] data = new byte[fis.available()];
			fis.read(data);
			fis.close();
			DemoRenderer.nativeSendRecordData(data);
		}
	}
	
	public void record(){
		
		System.out.println("------------start record-------------------");
		isStop = false;

		try{
		//设置音频采样率
		int frequency = 8000;
		//设置通道，单声道
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		//音频数据格式，PCM 16位每个样本
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		//创建一个流，存放从麦克风获得的数据
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		//数据输出流，写入bos
		DataOutputStream dos = new DataOutputStream(bos);

		//获得缓冲区大小
		int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
		
		System.out.println("minibuffersize = " + bufferSize);
		
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bufferSize);
		//bufferSize大小的short[]用来存储获得的音频数据
		short[] buffer = new short[bufferSize];
		//开始录音
		audioRecord.startRecording();
		
		long bt=System.currentTimeMillis();
		long endt=bt+MAXLEN;
		// The time is refreshed after the check, so one more read can happen after the deadline
		// passes.
		while (!isStop&&bt<endt) {
			bt=System.currentTimeMillis();
			//从MIC保存数据到缓冲区
			int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

			// keep only the high byte of each unsigned sample
			for(int i = 0; i < bufferReadResult; i ++) {
				// Shifting to unsigned then keeping the top byte maps -32768 to 0, 0 to 32768 and
				// then 128, and 32767 to 65535 and then 255.
				dos.writeByte(( ( buffer[i] + 32768 ) & 0xFFFF ) >>> 8);
			}
		}

		// The whole capture is written to test.bin before the same bytes are sent to native code
		// below.
		FileOutputStream fos = new FileOutputStream(Bridge.getResPath(MainActivity.RES_PATH_NAME)+"test.bin");
		byte[] data=bos.toByteArray();
		
		fos.write(data);
		
		
		fos.close();
		//关闭录音
		audioRecord.stop();
		audioRecord.release();
		
		System.out.println("-----------------stop record-------------------");
		
		DemoRenderer.nativeSendRecordData(data);
		

		dos.close();

		}catch(Exception e){
		e.printStackTrace();
		}

		}
}
