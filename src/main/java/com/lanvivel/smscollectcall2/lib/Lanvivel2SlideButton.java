package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Button;

// 좌우로 슬라이드 해야하고, 좌우측 영역까지 이동이 가능하여야 하고(최대 좌우 폭을 기록이 가능해야함), 원위치로 복귀가능해야 함
// 터치시작인식 ,	터치찾는중, 터치중지[복귀] 상태 총 3가지이다

public class Lanvivel2SlideButton
{
	private String TAG    = "Deowave2SlideButton";
	private Context mThis              = null;
	private Button  mButton            = null;
	private float   mTouchX            = 0;
	private int     mButtonOriginLeft   = 0;     // 버튼의 컨트롤의 원래위치로서 OnCreate() 에서는 구해지지 않고 ACTION_DOWN 에서 처음한개만 구하면 된다
	private int     mButtonOriginRight  = 0;     // 버튼의 컨트롤의 원래위치로서 OnCreate() 에서는 구해지지 않고 ACTION_DOWN 에서 처음한개만 구하면 된다
	private int     mLeftMovePixel     = 0;     // 버튼이 왼쪽으로 최대량 이동하는 x 픽셀포인트값
	private int     mRightMovePixel    = 0;     // 버튼이 오른쪽으로 최대량 이동하는 x 픽셀포인트값


	public Lanvivel2SlideButton(Context context, Button button, int nLeftMovePixel, int nRightMovePixel)
	{
		mThis           = context;
		mButton         = button;
		mLeftMovePixel  = nLeftMovePixel;
		mRightMovePixel = nRightMovePixel;
	}


	/*------------------------------------------------------------------
		0 - nothing,  -1, left move,   1, right move     -> onTouch() 에서 해당 리턴값에 따라 액션 처리하면 된다
	 ------------------------------------------------------------------*/
	public int onTouchEvent(MotionEvent event)
	{
		// getAction() is not masked, so multi-pointer actions match no case and return 0.
		int nAction = event.getAction();
		int nStateReturn        = 0;               // 기본값

		switch(nAction)
		{
			case MotionEvent.ACTION_DOWN:
			{
				Log.d(TAG, "onTouchEvent(): ACTION_DOWN");
				// Only the first touch sets the origin, so later drags are measured from the
				// resting spot. If both edges are 0, the origin is read again on each touch.
				if(mButtonOriginLeft == 0 && mButtonOriginRight == 0)
				{
					mButtonOriginLeft = mButton.getLeft();
					mButtonOriginRight= mButton.getRight();
				}

				mTouchX = event.getX();
				break;

			}

			case MotionEvent.ACTION_MOVE:
			{
				Log.d(TAG, "onTouchEvent(): ACTION_MOVE");
				int nDistance = (int)(event.getX() - mTouchX);
				Log.e(TAG, "onTouchEvent(): distance=" + nDistance);
				// Distance is negative for leftward drags, so a left trigger needs a negative
				// mLeftMovePixel. With -150 and 150, a drag of -160 returns -1 and leaves the
				// button where the last move put it.
				if(nDistance <= mLeftMovePixel)
				{
					nStateReturn = -1;
					break;
				}

				if(nDistance >= mRightMovePixel)
				{
					nStateReturn = 1;
					break;
				}

				// The button follows the finger only between the two limits; ACTION_UP puts it
				// back.
				mButton.setLeft(mButtonOriginLeft+nDistance);
				mButton.setRight(mButtonOriginRight+nDistance);

				break;
			}

			case MotionEvent.ACTION_UP:
			{
				Log.d(TAG, "onTouchEvent(): ACTION_UP");
				mButton.setLeft(mButtonOriginLeft);
				mButton.setRight(mButtonOriginRight);
				break;
			}
		}
		return nStateReturn;
	}
}
