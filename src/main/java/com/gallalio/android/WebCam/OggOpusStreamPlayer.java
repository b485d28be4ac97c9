/*
 * Plays a live Ogg/Opus audio stream over HTTP. startFetch runs StreamFetchTask on the thread pool
 * to issue the GET. On a 200 response whose content type contains application/ogg, the body goes
 * to a new PlaybackThread, which replaces any earlier one. The thread reads fixed 1024-byte
 * blocks, decodes them with the shared Codec, writes PCM to an AudioTrack and passes each buffer
 * to the listener. Thread events reach the listener through PlayerHandler. stopPlayback cancels
 * the fetch and joins the thread, and release also frees the decoder.
 */
package com.gallalio.android.WebCam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.gallalio.android.OggOpus.Codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OggOpusStreamPlayer {

	/**
	 * Held weakly so the player does not keep its listener alive; every callback checks both the
	 * reference and its target.
	 */
	private WeakReference<PlayerListener> listenerRef;
	private StreamFetchTask fetchTask;
	private PlaybackThread playbackThread;
	private String serverName;
	/**
	 * One decoder is shared by each PlaybackThread in turn; resetDecoder calls createDecoder on it
	 * and release frees it.
	 */
	private final Codec codec = new Codec();
	/**
	 * The handler binds to the thread that constructs the player, so the thread's events are
	 * delivered there rather than on the playback thread.
	 */
	private final PlayerHandler handler = new PlayerHandler(this);
	
	static class PlayerHandler extends Handler {

		final WeakReference<OggOpusStreamPlayer> playerRef;
		
		PlayerHandler(OggOpusStreamPlayer player) {
			playerRef = new WeakReference<OggOpusStreamPlayer>(player);
		}
		
		@Override
		public void handleMessage(Message msg) {
			OggOpusStreamPlayer player = playerRef.get();
			if (player == null) return;
			// what 0 carries an error code in arg1, and what 1 carries a state. In this class the
			// thread sends state 0 when audio starts, state 1 when it ends, and error 2 when
			// reading or decoding fails.
			switch (msg.what) {
			case 0:
				if(player.listenerRef != null && player.listenerRef.get() != null) {
					player.listenerRef.get().onError(msg.arg1, null);
				}
				break;
			case 1:
				if(player.listenerRef != null && player.listenerRef.get() != null) {
					player.listenerRef.get().onStateChanged(msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	}
	
    /**
     * Error codes used here: 0 for a 401, 1 for a 404, 2 for a playback failure and 3 for other
     * fetch failures. retryUrl is the fetched url for fetch errors and null for playback ones.
     */
    public interface PlayerListener {
        void onBuffer(ByteBuffer data);
        void onStateChanged(int state);
        void onError(int error, String retryUrl);
    }
	
	public OggOpusStreamPlayer(PlayerListener playerListener) {
		listenerRef = new WeakReference<PlayerListener>(playerListener);
	}
	
	private class PlaybackThread extends Thread {

		/**
		 * volatile so the write in stopThread is seen by the loop on the playback thread.
		 */
		private volatile boolean running;
		private DataInputStream stream;
		private AudioTrack audioTrack;
		
		PlaybackThread(DataInputStream inputStream) {
			this.running = true;
			this.stream = inputStream;
		}
		/**
		 * Closing the stream unblocks a pending readFully, which then throws; running is already
		 * false, so that exception is not reported. join waits for the finally block to release
		 * the track.
		 */
		public void stopThread() {
			this.running = false;
			if(this.stream != null) {
				try { this.stream.close(); } catch (IOException e) {}
				this.stream = null;
			}
			try {
				this.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		public int getChannelCount() {
			if(audioTrack != null) return audioTrack.getChannelCount();
			else return 0;
		}
		public int getSampleRate() {
			// -1 marks no track yet, while getChannelCount returns 0 in the same case.
			if(audioTrack != null) return audioTrack.getSampleRate();
			else return -1;
		}
		@Override
		protected void finalize() {
			this.stopThread();
		}
		@Override
		public void run() {
			try {
				// Each read waits for a full 1024 bytes; a stream that ends mid-block throws
				// EOFException, which ends playback through the catch below.
				byte[] inputFrame = new byte[1024];
				byte[] pcmBytes = null;
				while (running) {
					stream.readFully(inputFrame);
					ByteBuffer buffer = codec.decodeFrame(inputFrame, inputFrame.length);

					// A block that yields no PCM is skipped, so the track is never created from an
					// empty buffer.
					if (buffer == null || buffer.remaining() <= 0) continue;

					// The track is created on the first decoded buffer, once the decoder reports
					// rate and channels. Its buffer is four times that first buffer, e.g. 3840
					// bytes for 960 decoded bytes.
					if (audioTrack == null) {
						int sampleRate = codec.getDecoderSampleRate();
						// Any channel count other than 2 is played as mono.
						int channelConfig = (codec.getDecoderChannels() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, buffer.remaining() * 4, AudioTrack.MODE_STREAM);
						audioTrack.play();
				    	Message msg = new Message();
				    	msg.what = 1;
				    	msg.arg1 = 0;
				    	handler.sendMessage(msg);
					}

					// The ByteBuffer overload of write needs Lollipop. Older versions copy into a
					// byte array that is reused and only grows.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						audioTrack.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
					else {
						if (pcmBytes == null || pcmBytes.length < buffer.remaining()) pcmBytes = new byte[buffer.remaining()];
						int length = buffer.remaining();
						buffer.get(pcmBytes, 0, length);
						audioTrack.write(pcmBytes, 0, length);
					}

					audioTrack.flush();

					if(listenerRef != null && listenerRef.get() != null) {
						// The write consumed the buffer, so its position is reset to 0 and the
						// listener sees the whole decoded block.
						buffer.position(0);
						listenerRef.get().onBuffer(buffer);
					}
				}
			} catch (Exception e) {
				// Only failures while still running are reported, so a stop requested through
				// stopThread stays silent.
				if(running) {
					Message msg = new Message();
					msg.what = 0;
					msg.arg1 = 2;
					handler.sendMessage(msg);
				}
				running = false;
			}	finally {
				// Runs on every exit, so the track and stream are released and state 1 is always
				// sent.
				if(audioTrack != null) {
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
				if(stream != null) {
					try { stream.close(); } catch (IOException e) {}
					stream = null;
				}
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		}
	}
	private void startPlayback(DataInputStream inputStream) {
		playbackThread = new PlaybackThread(inputStream);
		playbackThread.start();
	}

	public int getChannels() {
		if(playbackThread != null) return playbackThread.getChannelCount();
		else return 0;
	}

	/**
	 * Static with a weak player reference so a pending request does not keep the player alive.
	 */
	static class StreamFetchTask extends AsyncTask<String, Void, HttpResponse> {

		private final WeakReference<OggOpusStreamPlayer> playerRef;
		private String url;

		protected HttpResponse doInBackground(String... params) {
			try {
				url = params[0];
				String username = params[1];
				String password = params[2];
				HttpParams httpParams = new BasicHttpParams();
				// Allows 5 seconds to connect and 5 seconds of waiting for data on the socket.
				HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
				HttpConnectionParams.setSoTimeout(httpParams, 5000);

				DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
				HttpRequestBase httpRequest = new HttpGet(URI.create(url));
				httpRequest.setHeader("Accept", "audio/mpeg,application/ogg");
				httpRequest.setHeader("User-Agent", "IP Camera ogg-opus audio player for Android On " + android.os.Build.MODEL);
				// A live stream has no end, so its connection is not kept for reuse: closing the
				// stream then drops the connection instead of reading the stream to its end.
				httpRequest.setHeader("Connection", "close");
				// Basic auth is added only when a user or password is given. A null user or
				// password throws here, and the catch turns that into error 3.
				if(username.length() > 0 || password.length() > 0){
					// NO_WRAP keeps the value on one line, however long.
					httpRequest.addHeader("Authorization", "Basic "+Base64.encodeToString((username+":"+password).getBytes(), Base64.NO_WRAP));
				}
				// Returns once the headers arrive; the body stays open for onPostExecute to read.
				return httpClient.execute(httpRequest);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(HttpResponse httpResponse) {
			if(httpResponse != null) {
				try {
					StatusLine status = httpResponse.getStatusLine();
					HttpEntity entity = httpResponse.getEntity();
					if (status != null && entity != null) {
						OggOpusStreamPlayer player = playerRef.get();
						if(player != null) {
							if (status.getStatusCode() == 200) {
								Header contentType = entity.getContentType();
								DataInputStream inputStream = new DataInputStream(entity.getContent());
								// The content type is matched by substring after lower-casing, so
								// a value with parameters after application/ogg also passes.
								if (contentType != null && contentType.getValue().toLowerCase().contains("application/ogg")) {
									// This runs on the thread that delivers onPostExecute, and
									// stopThread blocks it until the old thread has finished.
									if(player.playbackThread != null) {
										player.playbackThread.stopThread();
										player.playbackThread = null;
									}
									player.startPlayback(inputStream);
									Header server = httpResponse.getFirstHeader("Server");
									if (server != null) {
										player.serverName = server.getValue();
									}
									// Returns without closing the entity, since the new playback
									// thread now owns the stream.
									return;
								}
							} else if (status.getStatusCode() == 404) {
								if(player.listenerRef != null && player.listenerRef.get() != null) {
									player.listenerRef.get().onError(1, url);
									player.listenerRef.get().onStateChanged(1);
								}
							} else if (status.getStatusCode() == 401) {
								if(player.listenerRef != null && player.listenerRef.get() != null) {
									player.listenerRef.get().onError(0, url);
									player.listenerRef.get().onStateChanged(1);
								}
							} else if(player.listenerRef != null && player.listenerRef.get() != null) {
								// Any other status, such as 500, fails the fetch.
								player.listenerRef.get().onError(3, url);
								player.listenerRef.get().onStateChanged(1);
							}
						}
						// Any response not handed to playback has its body closed here.
						entity.getContent().close();
						return;
					}
				} catch (Exception e) {
				}
			}
			// Reached for a null response, a missing status or entity, or an exception above, all
			// reported as error 3 followed by state 1.
			OggOpusStreamPlayer player = playerRef.get();
			if(player == null) return;
			if(player.listenerRef != null && player.listenerRef.get() != null) {
				player.listenerRef.get().onError(3, url);
				player.listenerRef.get().onStateChanged(1);
			}
		}

		StreamFetchTask(OggOpusStreamPlayer player) {
			playerRef = new WeakReference<OggOpusStreamPlayer>(player);
		}
	}

	/**
	 * Runs on the thread pool executor, so it does not queue behind other AsyncTasks. The
	 * credentials must be non-null; pass empty strings to skip authentication.
	 */
	public void startFetch(String url,String username,String password) {
		fetchTask = new StreamFetchTask(this);
		fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, username, password);
	}
	public int getSampleRate() {
		if(playbackThread != null) return playbackThread.getSampleRate();
		else return -1;
	}
	public void resetDecoder(){
		codec.createDecoder();
	}
	/**
	 * After cancel, onPostExecute does not run, so a cancelled fetch never starts playback.
	 * Stopping the thread blocks the caller until the track is released.
	 */
	public void stopPlayback() {
		if(fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		if(playbackThread != null) {
			playbackThread.stopThread();
			playbackThread = null;
		}
	}
	/**
	 * The decoder is freed only after stopPlayback has joined the thread, so no decode is still
	 * running.
	 */
	public void release() {
		stopPlayback();
		codec.releaseDecoder();
	}
}
