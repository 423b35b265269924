/* The shipped program: keys 1 to 9 and a pointer press add to the score, # saves it, * shows the
   help, 0 quits; the screen shows the splash, the score and the best score. */
#include "vm.h"

static volatile int table[TABLE_WORDS];
static int score, best, splash, width, height;
static char line[32];

static void nothing(void) {}

static void draw(void)
{
	MSG(62, 0x203050);
	MSG(44, 0, 0, width, height);
	if (splash)
		MSG(35, splash, width / 2, 0, 17 /* HCENTER | TOP */);
	MSG(62, 0xFFFFFF);
	MSG(19, 0, 0, (int)line, (int)"Score %d", (int)&score);
	MSG(41, (int)line, width / 2, height / 2, 17);
	MSG(19, 0, 0, (int)line, (int)"Best %d", (int)&best);
	MSG(41, (int)line, width / 2, height / 2 + 24, 17);
	MSG(20, 0);
}

static void key(void)
{
	int k = table[ARGS];
	if (k >= '1' && k <= '9') {
		score += k - '0';
	} else if (k == '#') {
		/* action 4 saves the score into slot 0, big-endian, when it beats the saved one */
		char save[8] = { 4, 0, score >> 24, score >> 16, score >> 8, score };
		MSG(201, (int)save);
		if (score > best)
			best = score;
	} else if (k == '*') {
		char help[4] = { 10 };
		MSG(201, (int)help);
		return;
	} else if (k == '0') {
		MSG(17, 0);
		return;
	}
	draw();
}

static void pointer(void)
{
	score++;
	draw();
}

/* The MIDlet posts message 6 at start with the saved scores, three big-endian ints; slot 0 is the
   best. */
static void data(void)
{
	unsigned char *d = (unsigned char *)&table[ARGS];
	if (d[0] == 6) {
		best = d[1] << 24 | d[2] << 16 | d[3] << 8 | d[4];
		draw();
	}
}

int main(void)
{
	MSG(0, (int)table, 0);
	table[KEY_PRESSED] = (int)key;
	table[DATA] = (int)data;
	table[POINTER_PRESSED] = (int)pointer;
	table[KEY_RELEASED] = table[POINTER_DRAGGED] = table[POINTER_RELEASED] = table[HIDDEN] = (int)nothing;
	table[REPAINT] = (int)draw;
	width = MSG(22, 0);
	height = MSG(23, 0);
	splash = MSG(13, 15);
	draw();
	for (;;) {
		MSG(28, 0);
		((void (*)(void))table[RUN])();
	}
}
