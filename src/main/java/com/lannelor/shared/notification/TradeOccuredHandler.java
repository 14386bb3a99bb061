/*
 * When a trade occurs and the beep-for-trade setting is on, plays a sound and vibrates, posted to
 * the main looper. At most one MediaPlayer is held in m_mediaPlayer: each beep releases the
 * earlier one before creating its own, and the completion listener releases it when playback ends.
 */
package com.lannelor.shared.notification;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;

import trades.ITradeOccuredListener;

public class TradeOccuredHandler implements ITradeOccuredListener {

	@Override
	public void tradeOccured() {
		if (Config.INSTANCE.beepForTrade()) {
			doBeepAndVibrate();
		}
	}

	public void doBeepAndVibrate()
	{
		// Vibrator.vibrate takes milliseconds, so the default pulse is half a second.
		doBeepAndVibrate(500);	
	}

	public volatile MediaPlayer m_mediaPlayer;
	public final Handler m_beepHandler = new Handler(Looper.getMainLooper());
	public void doBeepAndVibrate(final int aVibrateTime)
	{
		synchronized(m_beepHandler)
		{
			m_beepHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					// A player left over from a recent trade is stopped and released, so
					// back-to-back trades restart the sound instead of piling up players.
					if(m_mediaPlayer != null)
					{
						m_mediaPlayer.reset();
						m_mediaPlayer.release();
						m_mediaPlayer = null;
					}
					Context context = SharedFactory.getTwsApp().instance();
					// Play sound:
					m_mediaPlayer = MediaPlayer.create(context, R.raw.ding);
					// MediaPlayer.create returns null when it cannot build a player; the sound is
					// then skipped but the vibration still runs.
					if(m_mediaPlayer != null)
					{
						m_mediaPlayer.setLooping(false);
						m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer aMp)
							{
								aMp.reset();
								aMp.release();
								// Clearing the field tells the next beep there is no player left
								// to release.
								m_mediaPlayer = null;
							}

						});
						m_mediaPlayer.start();
					}
					
					Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(aVibrateTime);
				}
			});
		}
	}
}
