/*
 * Holds shared constants and helpers: store type ids with the selected COMM_TYPE, key codes, and a
 * packed pointer-event format. In that format the top byte carries event flags and the low 24 bits
 * hold X in bits 0–11 and Y in bits 12–23.
 */
package velnerel.lib;

public class defkey {
	// AppInfo
	public static final int 	CT_TSTORE 				= 0;
	public static final int 	CT_OZ 					= 1;
	public static final int 	CT_OLLE 				= 2;
	public static final int 	CT_iStore 				= 3;
	public static final int 	CT_Google 				= 4;
	public static int 	COMM_TYPE 				= CT_Google;
	
	/**
	 * Most key values equal Android KeyEvent codes: 19–22 are the D-pad directions, 7–16 the
	 * digits 0–9, 24 and 25 volume.
	 */
	public static final int 	KEY_VOL_UP 				= 24;
	public static final int 	KEY_VOL_DOWN 			= 25;

	public static final int 	KEY_COMR 				= 66;
	public static final int 	KEY_COML 				= 82;
	/**
	 * 16778240 is 0x01000400, so these three values carry the POINTER_KEY bit and POINTER_PARAM
	 * returns POINTER_KEY for them.
	 */
	public static final int 	KEY_PGUP 				= 16778240;
	public static final int 	KEY_PGDN 				= 16778241;
	public static final int 	KEY_CLOSE 				= 16778239;

	public static final int 	KEY_CALL 				= 5;
	public static final int 	KEY_CLR 				= 28;
	public static final int 	KEY_NUM9 				= 16;
	public static final int 	KEY_NUM8 				= 15;
	public static final int 	KEY_NUM7 				= 14;
	public static final int 	KEY_NUM6 				= 13;
	public static final int 	KEY_NUM5 				= 12;
	public static final int 	KEY_NUM4 				= 11;
	public static final int 	KEY_NUM3 				= 10;
	public static final int 	KEY_NUM2 				= 9;
	public static final int 	KEY_NUM1 				= 8;
	public static final int 	KEY_FIRE 				= 62;	//무조건 확인
	public static final int 	KEY_NUM0 				= 7;
	public static final int 	KEY_UP 					= 19;
	public static final int 	KEY_DOWN 				= 20;
	public static final int 	KEY_LEFT 				= 21;
	public static final int 	KEY_RIGHT 				= 22;
	public static final int 	KEY_POUND 				= 18;
	public static final int 	KEY_STAR 				= 17;

	////////////////////////////////////////////////////////////////////////////////
	// DEFINE KEY
	////////////////////////////////////////////////////////////////////////////////
	public static final int 	POINTER_NULL 			= 0x80000000; ///< 이벤트 없음
	/**
	 * Top-byte flags; POINTER_NULL above is the sign bit, so it is negative as an int.
	 */
	public static final int 	POINTER_WORKAREA 		= 0x40000000; ///< 영역
	public static final int 	POINTER_IM	 			= 0x20000000; ///< 입력기
	public static final int 	POINTER_LONGCLICK 		= 0x10000000; ///< 길게 누름
	public static final int 	POINTER_RELEASED 		= 0x08000000; ///< 마우스 - 놓기
	public static final int 	POINTER_DRAGGED 		= 0x04000000; ///< 마우스 - 드래그
	public static final int 	POINTER_PRESSED 		= 0x02000000; ///< 마우스 - 누르기
	public static final int 	POINTER_KEY 			= 0x01000000; ///< 키패드
	/**
	 * Equals LONGCLICK | RELEASED | DRAGGED | PRESSED (0x10+0x08+0x04+0x02 in the top byte),
	 * without the KEY, NULL, IM or WORKAREA bits.
	 */
	public static final int 	POINTER_EVENT 			= 0x1e000000; ///< 이벤트

	public static final int 	POINTER_LONGCLICK_TIME 	= 1000; ///< 길게 누름 여부를 가리는 임계값
	public static final int 	SCROLL_BAR_SIZE 		= 13; ///< 스크롤바 기본 폭(픽셀)
	public static final int 	SCROLL_TOKEN_SIZE 		= 4; ///< 스크롤가변선 굵기(픽셀)

	public static int 	KEYBOARD_SIZE 			= 120; // 키보드 크기
	public static int 	FONT_SIZE 				= 15; // 폰트 크기
	
	//< 랜덤 시드
	public static int		RandomSeed				= 1;

	public static final int 	CHAT_KEY 				= 1; // 인덱스

	/**
	 * POINTER_PRESSED | (200<<12) | 100 = 0x020C8064: POINTER_PARAM gives POINTER_PRESSED,
	 * POINTER_X 100 and POINTER_Y 200. Each coordinate fits 0–4095.
	 */
	public static final int 	POINTER_PARAM(int key) 
	{
		return key & 0xff000000; 
	}
	/**
	 * Drops the flag byte, leaving Y and X packed together.
	 */
	public static final int 	POINTER_VALUE(int key) {return key & 0xffffff;}

	public static final int 	POINTER_X(int key) {return key & 0xfff;}

	public static final int 	POINTER_Y(int key) {return (key & 0xfff000)>>12;}

	public static final int 	BUTTON_STATIC_COLOR		= 0x0;
	public static final int 	BUTTON_STATIC_ALERTCOLOR= 0xff0000;
	public static final int 	BUTTON_BASE_COLOR		= 0;
	public static final int 	BUTTON_FOCUSED_COLOR	= 0xff942b;
	public static final int 	BUTTON_UNFOCUSED_COLOR	= 0xa04f00;
	
	public static int 	FINGER_POINT_SIZE 		= 8; // 손가락 모양 크기
	

}
