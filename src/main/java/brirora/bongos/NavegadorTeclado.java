/*
 * Draws a small piano keyboard of `semitones` keys and, when the total width exceeds the visible
 * width, lays a draggable window (thumb) over it whose place maps to a position from 0 to total
 * minus visible. Callers pass in the sizes with ponMedidas and the current offset with
 * ponPosicion. onDraw paints the keys and octave numbers, then the keys lit by enciende (via
 * drawActiveKeys), then the thumb and border. onTouchEvent turns drags into a new position and
 * reports it through AlMover. keyStates and activeCount must stay in step, and the cached
 * gradients depend on the view height.
 */
package brirora.bongos;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class NavegadorTeclado extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final Path keyPath = new Path();
	private LinearGradient keyGradient;
	private LinearGradient shadowGradient;
	private LinearGradient blackKeyGradient;
	private LinearGradient backgroundGradient;
	private LinearGradient overlayGradient;
	private int semitones = 85;
	/**
	 * With the starting 85 semitones this counts 50 white keys: seven full octaves give 49, and
	 * note 84 is one more white key.
	 */
	private int whiteKeyCount = countWhiteKeys(semitones);
	private int totalWidth;
	private int visibleWidth;
	private int position;
	private int accentColor = 0xFF4DD0E1;
	/**
	 * Number of nonzero entries in keyStates; drawActiveKeys and apagaTodas use it to skip work
	 * when nothing is lit.
	 */
	private int activeCount;
	// 0 = off, 1 and 2 = lit in one of two colours
	private byte[] keyStates = new byte[semitones];
	/**
	 * Distance from the thumb's left edge to the finger, set on ACTION_DOWN and kept during moves
	 * so the thumb does not jump under the finger.
	 */
	private float dragOffset;
	private AlMover listener;
	public NavegadorTeclado(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavegadorTeclado(Context context) {
		super(context);
	}

	/**
	 * The thumb takes the visible/total share of the view width, but never less than 0.9 × height
	 * so it stays easy to grab. Example: width 1000, height 40, visible 500, total 2000 gives
	 * max(36, 250) = 250.
	 */
	private float thumbWidth() {
		return Math.max(getHeight() * 0.9f, getWidth() * visibleWidth / (float)totalWidth);
	}

	/**
	 * Index 0 is treated as a C, so remainders 1, 3, 6, 8 and 10 are the sharps.
	 */
	private static boolean isBlackKey(int note) {
		switch(note % 12) {
			case 1:
			case 3:
			case 6:
			case 8:
			case 10:
				return true;
			default:
				return false;
		}
	}

	private static int countWhiteKeys(int totalSemitones) {
		int count = 0;
		for (int i = 0; i < totalSemitones; i++) {
			if (!isBlackKey(i)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Paints lit keys again on top of the finished keyboard, using the same geometry as onDraw. It
	 * clips to keyPath, so it relies on onDraw having rebuilt that path for the current size
	 * first.
	 */
	private void drawActiveKeys(Canvas canvas, int width, int height) {
		if (activeCount <= 0) {
			return;
		}
		float whiteKeyWidth = width / (float) whiteKeyCount;
		float gap = Math.max(0.6f, 0.1f * whiteKeyWidth);
		float keyRadius = Math.min(0.3f * whiteKeyWidth, 0.13f * height);
		float blackWidth = 0.721875f * whiteKeyWidth;
		float blackHeight = 0.5765504f * height;
		float stripRadius = Math.min(blackWidth * 0.35f, blackHeight * 0.18f);
		float stripPadding = Math.max(1.5f, 0.35f * whiteKeyWidth);
		// Taking the minimum keeps every index inside keyStates even if the two ever differ.
		int total = Math.min(semitones, keyStates.length);
		canvas.save();
		canvas.clipPath(keyPath);
		paint.reset();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		int whiteIndex = 0;
		for (int note = 0; note < total; note++) {
			if (!isBlackKey(note)) {
				byte state = keyStates[note];
				if (state != 0) {
					float left = whiteIndex * whiteKeyWidth;
					// State 1 comes from enciende with external true and state 2 from false; each
					// has its own colour. A wider translucent halo is drawn first, then the opaque
					// key.
					int color = state == 1 ? 0xFF00EF59 : 0xFF00B7E0;
					paint.setColor(color);
					paint.setAlpha(90);
					rect.set(left - stripPadding, -keyRadius, left + whiteKeyWidth - gap + stripPadding, height);
					canvas.drawRoundRect(rect, keyRadius + stripPadding, keyRadius + stripPadding, paint);
					paint.setAlpha(255);
					rect.set(left, -keyRadius, left + whiteKeyWidth - gap, height);
					canvas.drawRoundRect(rect, keyRadius, keyRadius, paint);
				}
				whiteIndex++;
			}
		}
		int blackIndex = 0;
		for (int note = 0; note < total; note++) {
			if (!isBlackKey(note)) {
				blackIndex++;
			} else {
				// A black key's neighbours are white keys, and a lit neighbour's halo spreads over
				// the black key. The black key is therefore repainted with its normal gradient
				// even when it is not lit itself.
				boolean touchesWhiteKey = (note > 0 && keyStates[note - 1] != 0) || (note + 1 < total && keyStates[note + 1] != 0);
				if (keyStates[note] != 0 || touchesWhiteKey) {
					// blackIndex counts the white keys before this note, so the key is centred on
					// their shared edge, moved half a gap into the gap. Example: note 1 lies at
					// whiteKeyWidth − gap/2.
					float centerX = blackIndex * whiteKeyWidth - gap / 2f;
					rect.set(centerX - blackWidth / 2f, -stripRadius, centerX + blackWidth / 2f, blackHeight);
					if (keyStates[note] != 0) {
						paint.setShader(null);
						paint.setColor(keyStates[note] == 1 ? 0xFF00EF59 : 0xFF00B7E0);
					} else {
						paint.setColor(0xFF000000);
						paint.setShader(blackKeyGradient);
					}
					paint.setAlpha(255);
					canvas.drawRoundRect(rect, stripRadius, stripRadius, paint);
					paint.setShader(null);
				}
			}
		}
		canvas.restore();
	}

	/**
	 * Draws a dark outer stroke and a lighter stroke one pixel inside it. This is called last so
	 * the border lies over lit keys and the thumb.
	 */
	private void drawBorder(Canvas canvas, int width, int height, float radius) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1f, height * 0.05f));
		paint.setColor(0x8C000000);
		rect.set(0f, 0f, width, height);
		canvas.drawRoundRect(rect, radius, radius, paint);
		paint.setStrokeWidth(Math.max(0.8f, height * 0.03f));
		paint.setColor(0x2EFFFFFF);
		rect.set(1f, 1f, width - 1, height - 1);
		canvas.drawRoundRect(rect, radius, radius, paint);
	}

	/**
	 * The count is lowered only when the key was actually lit, which keeps activeCount equal to
	 * the number of lit keys. Out-of-range indices are ignored.
	 */
	public void apaga(int index) {
		if (index >= 0 && index < keyStates.length && keyStates[index] != 0) {
			keyStates[index] = 0;
			activeCount--;
			invalidate();
		}
	}

	public void apagaTodas() {
		if (activeCount == 0) {
			return;
		}
		Arrays.fill(keyStates, (byte) 0);
		activeCount = 0;
		invalidate();
	}

	/**
	 * Switching a key between the two lit states leaves the count unchanged; only a change from
	 * off to lit raises it.
	 */
	public void enciende(int index, boolean external) {
		if (index >= 0 && index < keyStates.length) {
			byte state = (byte) (external ? 1 : 2);
			if (keyStates[index] != state) {
				if (keyStates[index] == 0) {
					activeCount++;
				}
				keyStates[index] = state;
				invalidate();
			}
		}
	}

	/**
	 * True only when the content is wider than the visible part and the visible width is known.
	 * When it is false, no thumb is drawn and touches are not taken.
	 */
	public boolean haceFalta() {
		return totalWidth > visibleWidth && visibleWidth > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Skipping drawing when there are no white keys also avoids dividing by zero below.
		if (width == 0 || height == 0 || whiteKeyCount == 0) {
			return;
		}
		paint.reset();
		paint.setAntiAlias(true);
		float cornerRadius = 0.22f * height;
		// All five gradients are built together from the current height, so checking one is
		// enough. onSizeChanged clears them so a new height rebuilds them.
		if (keyGradient == null) {
			keyGradient = new LinearGradient(0f, 0f, 0f, height,
				new int[]{0xFFFDFCFF, 0xFFF4F1FA, 0xFFD9D5E0},
				new float[]{0f, 0.55f, 1f},
				Shader.TileMode.CLAMP);
			blackKeyGradient = new LinearGradient(0f, 0f, 0f, height * 0.5765504f,
				0xFF6B6874, 0xFF16141B, Shader.TileMode.CLAMP);
			backgroundGradient = new LinearGradient(0f, 0f, 0f, height, 0xFF201D28, 0xFF09080C, Shader.TileMode.CLAMP);
			shadowGradient = new LinearGradient(0f, 0f, 0f, height * 0.18f, 0x8C000000, 0, Shader.TileMode.CLAMP);
			overlayGradient = new LinearGradient(0f, 0f, 0f, height * 0.5f, 0x1FFFFFFF, 0, Shader.TileMode.CLAMP);
		}
		rect.set(0f, 0f, width, height);
		// Rebuilt on every frame; drawActiveKeys clips to this same path.
		keyPath.reset();
		keyPath.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(keyPath);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(backgroundGradient);
		canvas.drawRect(0f, 0f, width, height, paint);
		float whiteKeyWidth = width / (float) whiteKeyCount;
		float gap = Math.max(0.6f, 0.1f * whiteKeyWidth);
		float keyRadius = Math.min(0.3f * whiteKeyWidth, height * 0.13f);
		paint.setShader(keyGradient);
		for (int i = 0; i < whiteKeyCount; i++) {
			float left = i * whiteKeyWidth;
			// The top sits at −keyRadius, so the top corners fall outside the clip and only the
			// bottom corners look rounded.
			rect.set(left, -keyRadius, left + whiteKeyWidth - gap, height);
			canvas.drawRoundRect(rect, keyRadius, keyRadius, paint);
		}
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(0.8f, height * 0.035f));
		paint.setColor(0xFFFFFFFF);
		for (int i = 0; i < whiteKeyCount; i++) {
			float left = i * whiteKeyWidth;
			float inset = keyRadius * 0.6f;
			float y = height * 0.955f;
			canvas.drawLine(left + inset, y, left + whiteKeyWidth - gap - inset, y, paint);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(255);
		paint.setShader(shadowGradient);
		canvas.drawRect(0f, 0f, width, height * 0.18f, paint);
		paint.setShader(null);
		float blackWidth = 0.721875f * whiteKeyWidth;
		float blackHeight = 0.5765504f * height;
		float blackRadius = Math.min(blackWidth * 0.35f, blackHeight * 0.18f);
		float shadowOffset = Math.max(0.8f, 0.12f * blackWidth);
		int whiteIndex = 0;
		for (int note = 0; note < semitones; note++) {
			if (!isBlackKey(note)) {
				whiteIndex++;
			} else {
				// Black keys are centred on the boundary after the white keys counted so far, as
				// in drawActiveKeys.
				float left = whiteIndex * whiteKeyWidth - gap / 2f - blackWidth / 2f;
				float right = whiteIndex * whiteKeyWidth - gap / 2f + blackWidth / 2f;
				paint.setColor(0x4D000000);
				// The shadow is shifted right and down by shadowOffset and made slightly taller
				// than the key.
				rect.set(left + shadowOffset, -blackRadius, right + shadowOffset, blackHeight + 1.4f * shadowOffset);
				canvas.drawRoundRect(rect, blackRadius, blackRadius, paint);
				paint.setAlpha(255);
				paint.setShader(blackKeyGradient);
				rect.set(left, -blackRadius, right, blackHeight);
				canvas.drawRoundRect(rect, blackRadius, blackRadius, paint);
				paint.setShader(null);
				paint.setColor(0xFF4A4754);
				rect.set(left, blackHeight - 0.16f * blackHeight, right, blackHeight);
				canvas.drawRoundRect(rect, blackRadius, blackRadius, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(Math.max(0.7f, height * 0.03f));
				paint.setColor(0x66FFFFFF);
				float inset = blackRadius * 0.4f;
				float y = height * 0.045f;
				canvas.drawLine(left + inset, y, right - inset, y, paint);
				paint.setStyle(Paint.Style.FILL);
			}
		}
		// Octave numbers appear only when white keys are at least 5 px wide. A number is placed
		// under each key with note % 12 == 0, counting from 1, which gives 1 to 8 for 85
		// semitones.
		if (whiteKeyWidth >= 5f) {
			textPaint.setColor(0xFF0378A3);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setFakeBoldText(true);
			textPaint.setTextSize(Math.min(whiteKeyWidth * 1.3f, height * 0.5f));
			float y = height * 0.97f;
			int whitePosition = 0;
			int octave = 1;
			for (int note = 0; note < semitones; note++) {
				if (!isBlackKey(note)) {
					if (note % 12 == 0) {
						float minCenter = 0.9f * cornerRadius;
						float maxCenter = width - minCenter;
						// The centre is clamped inside the rounded corners so the first and last
						// labels are not clipped.
						float center = Math.max(minCenter, Math.min(maxCenter, whitePosition * whiteKeyWidth + (whiteKeyWidth - gap) / 2f));
						canvas.drawText(String.valueOf(octave), center, y, textPaint);
						octave++;
					}
					whitePosition++;
				}
			}
		}
		paint.setAlpha(255);
		paint.setShader(overlayGradient);
		canvas.drawRect(0f, 0f, width, height * 0.5f, paint);
		paint.setShader(null);
		canvas.restore();
		// With nothing to scroll, only lit keys and the border follow, and no thumb is drawn.
		if (!haceFalta()) {
			drawActiveKeys(canvas, width, height);
			drawBorder(canvas, width, height, cornerRadius);
			return;
		}
		float thumb = thumbWidth();
		float trackWidth = width - thumb;
		float scrollable = totalWidth - visibleWidth;
		// position/scrollable is mapped onto the track (width minus thumb). Example: position 750,
		// scrollable 1500, track 750 gives left 375.
		float left = Math.max(0f, Math.min(trackWidth, scrollable > 0 ? position / scrollable * trackWidth : 0f));
		canvas.save();
		canvas.clipPath(keyPath);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x9E000000);
		// The keyboard outside the thumb is darkened on both sides.
		canvas.drawRect(0f, 0f, left, height, paint);
		canvas.drawRect(left + thumb, 0f, width, height, paint);
		canvas.restore();
		rect.set(left, 0f, left + thumb, height);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(Math.max(1.5f, height * 0.055f));
		paint.setColor(accentColor);
		canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
		// Lit keys are drawn after the darkening, so they stay bright outside the thumb.
		drawActiveKeys(canvas, width, height);
		drawBorder(canvas, width, height, cornerRadius);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		keyGradient = null;
		overlayGradient = null;
		shadowGradient = null;
		backgroundGradient = null;
		blackKeyGradient = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false lets touches pass to other handlers when there is no navigator.
		if (!haceFalta()) {
			return false;
		}
		int action = event.getActionMasked();
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			// ACTION_UP is consumed; every other action, such as cancel, returns false.
			return action == MotionEvent.ACTION_UP;
		}
		float thumb = thumbWidth();
		float trackWidth = getWidth() - thumb;
		// A thumb as wide as the view has nowhere to move.
		if (trackWidth <= 0f) {
			return true;
		}
		int scrollable = totalWidth - visibleWidth;
		if (action == MotionEvent.ACTION_DOWN) {
			// Stops the parent from intercepting the rest of the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			float left = Math.max(0f, Math.min(trackWidth, scrollable > 0 ? (float) position / scrollable * trackWidth : 0f));
			float x = event.getX();
			// A press inside the thumb only records the grab point. A press outside centres the
			// thumb under the finger and falls through to move it at once.
			if (x >= left && x <= left + thumb) {
				dragOffset = x - left;
				return true;
			}
			dragOffset = thumb / 2f;
		}
		float left = Math.max(0f, Math.min(trackWidth, event.getX() - dragOffset));
		// This is the reverse of the mapping in onDraw. Example: track 750, scrollable 1500, thumb
		// left 375 gives position 750.
		position = Math.round(scrollable * (left / trackWidth));
		invalidate();
		if (listener != null) {
			listener.mueveA(position);
		}
		return true;
	}

	public void ponColorAcento(int color) {
		accentColor = color;
		invalidate();
	}

	/**
	 * Repaints only when either size actually changes.
	 */
	public void ponMedidas(int total, int visible) {
		if (totalWidth == total && visibleWidth == visible) {
			return;
		}
		totalWidth = total;
		visibleWidth = visible;
		invalidate();
	}

	public void ponOyente(AlMover listener) {
		this.listener = listener;
	}

	public void ponPosicion(int value) {
		if (position == value) {
			return;
		}
		position = value;
		invalidate();
	}

	/**
	 * Zero, negative or unchanged counts are ignored. A new keyStates array clears all lit keys,
	 * so activeCount is reset along with whiteKeyCount.
	 */
	public void ponSemitonos(int value) {
		if (value <= 0 || semitones == value) {
			return;
		}
		semitones = value;
		whiteKeyCount = countWhiteKeys(value);
		keyStates = new byte[value];
		activeCount = 0;
		invalidate();
	}

	/**
	 * Called after each drag step with the new position, from 0 to total minus visible.
	 */
	public interface AlMover {
		void mueveA(int position);
	}
}
