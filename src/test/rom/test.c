/* The test program: each key code below CASES runs one case, which prints what it computed
   (message 2); other keys, the pointer, hiding, repaint and data print the event. The key-released
   slot keeps the "no handler" value. Blocks: 1 a 4x2 PNG, 2 a nine-patch sheet, 3 a font, 4 a WAV. */
#include "vm.h"

static volatile int table[TABLE_WORDS];

#define PRINT(format, ...) MSG(2, 0, 0, (int)(format), ##__VA_ARGS__)
#define OP(op, x, y) ({ int r_; __asm__(op " %0, %1, %2" : "=r"(r_) : "r"(x), "r"(y)); r_; })
#define OPI(op, x, i) ({ int r_; __asm__(op " %0, %1, " #i : "=r"(r_) : "r"(x)); r_; })
#define HILO(op, x, y) __asm__ volatile(op " %0, %1" : : "r"(x), "r"(y))
#define MF(op) ({ int r_; __asm__ volatile(op " %0" : "=r"(r_)); r_; })

static volatile int a = 0x87654321, m = 0x0FF00FF0, b = 7, c = -3, s = 36;
static int words[4];

static void hex(int v) { PRINT("%p ", v); }

/* Branches and their delay slots: each kind adds a bit when taken, its delay slot another. */
static int branches(int neg, int pos)
{
	int r;
	__asm__(".set noreorder\n"
		"move %0, $zero\n"
		"beq %1, %1, 1f\n addiu %0, %0, 1\n addiu %0, %0, 0x100\n"
		"1: bne %1, %1, 2f\n addiu %0, %0, 2\n addiu %0, %0, 0x200\n"
		"2: bltz %1, 3f\n addiu %0, %0, 4\n addiu %0, %0, 0x400\n"
		"3: bgez %1, 4f\n addiu %0, %0, 8\n addiu %0, %0, 0x800\n"
		"4: blez %2, 5f\n addiu %0, %0, 16\n addiu %0, %0, 0x1000\n"
		"5: bgtz %2, 6f\n addiu %0, %0, 32\n addiu %0, %0, 0x2000\n"
		"6: j 7f\n addiu %0, %0, 64\n addiu %0, %0, 0x4000\n"
		"7: .set reorder\n"
		: "=&r"(r) : "r"(neg), "r"(pos));
	return r;
}

/* Links: bal's return address against its label, and bltzal links when not taken. */
static int links(void)
{
	int r, label;
	__asm__(".set noreorder\n"
		"move $t1, $ra\n"
		"bal 1f\n nop\n"
		"1: la %1, 1b\n subu %0, $ra, %1\n"
		"bltzal $zero, 2f\n nop\n"
		"2: la %1, 2b\n subu $ra, $ra, %1\n sll $ra, $ra, 8\n or %0, %0, $ra\n"
		"move $ra, $t1\n .set reorder\n"
		: "=&r"(r), "=&r"(label) : : "t1", "ra");
	return r;
}

static int fib(int n) { return n < 2 ? n : fib(n - 1) + fib(n - 2); }
static int (*volatile call)(int) = fib;

static void cpu(void)
{
	hex(OP("addu", a, b)); hex(OP("subu", b, a)); hex(OP("and", a, m)); hex(OP("or", a, m));
	hex(OP("xor", a, m)); hex(OP("nor", a, m)); hex(OP("slt", a, b)); hex(OP("sltu", a, b));
	hex(OPI("slti", a, -1)); hex(OPI("sltiu", b, -1)); hex(OPI("andi", a, 0xFFFF));
	hex(OPI("ori", b, 0x8000)); hex(OPI("xori", a, 0xFFFF)); hex(OPI("addiu", a, -1));
	hex(({ int r_; __asm__("lui %0, 0x1234" : "=r"(r_)); r_; }));
	hex(OPI("sll", a, 4)); hex(OPI("srl", a, 4)); hex(OPI("sra", a, 4));
	hex(OP("sllv", a, s)); hex(OP("srlv", a, s)); hex(OP("srav", a, s));
	PRINT("\n");
	HILO("mult", a, c); hex(MF("mfhi")); hex(MF("mflo"));
	HILO("multu", a, c); hex(MF("mfhi")); hex(MF("mflo"));
	HILO("div $zero,", a, b); hex(MF("mfhi")); hex(MF("mflo"));
	HILO("divu $zero,", a, b); hex(MF("mfhi")); hex(MF("mflo"));
	__asm__ volatile("mthi %0\n mtlo %1" : : "r"(1), "r"(2));
	__asm__ volatile("madd %0, %1" : : "r"(a), "r"(c)); hex(MF("mfhi")); hex(MF("mflo"));
	hex(OP("mul", a, c));
	hex(({ int r_ = 5; __asm__("movz %0, %1, %2" : "+r"(r_) : "r"(a), "r"(0)); r_; }));
	hex(({ int r_ = 5; __asm__("movn %0, %1, %2" : "+r"(r_) : "r"(a), "r"(0)); r_; }));
	hex(({ int r_; __asm__("clz %0, %1" : "=r"(r_) : "r"(b)); r_; }));
	hex(({ int r_; __asm__("clo %0, %1" : "=r"(r_) : "r"(a)); r_; }));
	PRINT("\n");
	volatile unsigned char *p = (unsigned char *)words;
	words[0] = 0x80FF7F01; words[1] = 0x44332211;
	hex(((volatile signed char *)p)[2]); hex(p[2]);
	hex(((volatile short *)p)[1]); hex(((volatile unsigned short *)p)[1]);
	p[0] = 0x5A; ((volatile short *)p)[1] = 0x1234; hex(words[0]);
	hex(({ int r_ = 0; __asm__("lwr %0, 0(%1)\n lwl %0, 3(%1)" : "+r"(r_) : "r"(p + 1)); r_; }));
	__asm__ volatile("swr %0, 0(%1)\n swl %0, 3(%1)" : : "r"(0xAABBCCDD), "r"(p + 1) : "memory");
	hex(words[0]); hex(words[1]);
	hex(branches(a, b)); hex(links()); hex(call(20)); hex((int)a / (int)b); hex((unsigned)a % (unsigned)b);
	PRINT("\n");
}

static void halt(void) { MSG(1, 0); }

static void brk(void) { __asm__ volatile("break"); }

/* The heap (14, 15) and formatting (19, 2). */
static void heap(void)
{
	int *x = (int *)MSG(14, 20), *y = (int *)MSG(14, 8);
	y[0] = 0x11111111;
	MSG(15, (int)x);
	int *x2 = (int *)MSG(14, 20), *z = (int *)MSG(14, 4);
	z[0] = 0x33333333;
	PRINT("%d %d %p ", (int)&(int){ x2 == x }, (int)&(int){ z == y }, y[0]);
	int *u = (int *)MSG(14, 8), *v = (int *)MSG(14, 8);
	MSG(15, (int)v);
	MSG(15, (int)u);
	PRINT("%d ", (int)&(int){ MSG(14, 20) == (int)u });
	int most = MSG(14, 100000); /* most of the heap, the upper half of memory */
	PRINT("%d\n", (int)&(int){ most != 0 });
	MSG(15, most);
	static char out[80];
	int n = -5, seven = 7;
	long long big = 1LL << 32;
	char ch = 'x';
	MSG(19, 0, 0, (int)out, (int)"[%d] [%f3%d] [%d] [%f0%l] [%s] [%c] [%p] [%%]", (int)&n, (int)&n, (int)&seven,
	    (int)&big, (int)"str", (int)&ch, 0xAB);
	PRINT("%s\n", (int)out);
}

/* memmove (9), strcpy (8), abs (16), 64-bit division (25, 27), random (4), time (6), sleep (18),
   application property (5). */
static void text(void)
{
	static char buf[16] = "abcdef", copy[16];
	MSG(9, (int)buf + 1, (int)buf, 4);
	MSG(8, (int)copy, (int)buf);
	long long q[3] = { 0, -1000000000000LL, 7 };
	host(25, q);
	long long r[3] = { 0, -1000000000000LL, 7 };
	host(27, r);
	PRINT("%s %d %l %l\n", (int)copy, (int)&(int){ MSG(16, -7) }, (int)&q[1], (int)&r[1]);
	long long t0, t1;
	MSG(6, (int)&t0);
	MSG(18, 50);
	MSG(6, (int)&t1);
	int slept = t1 - t0 >= 50, differ = MSG(4, 0) != MSG(4, 0);
	PRINT("%l %d %d\n", (int)&t0, (int)&slept, (int)&differ);
	MSG(5, (int)"X-Multiby-Score");
	PRINT("[%s]", (int)&table[ARGS]);
	MSG(5, (int)"X-None");
	PRINT("[%s]\n", (int)&table[ARGS]);
}

/* Byte vectors (100 to 108). */
static void vectors(void)
{
	static char got[8];
	int v = MSG(100, 0);
	MSG(102, v, (int)"abc", 3);
	MSG(108, v, (int)"xy", 2, 0);
	int size = MSG(106, v), length = MSG(101, v, 1);
	MSG(104, v, (int)got, 1);
	PRINT("%d %d %s ", (int)&size, (int)&length, (int)got);
	MSG(105, v, (int)"QZ", 0);
	MSG(104, v, (int)got, 0);
	MSG(103, v, 0);
	size = MSG(106, v);
	PRINT("%s %d ", (int)got, (int)&size);
	MSG(107, v);
	size = MSG(106, v);
	PRINT("%d\n", (int)&size);
}

static void t0(void) { PRINT("t0 "); }
static void t10a(void) { PRINT("t10a "); }
static void t10b(void) { PRINT("t10b "); }
static void t30(void) { PRINT("t30\n"); }

static void timers(void)
{
	MSG(3, (int)t30, 30);
	MSG(3, (int)t10a, 10);
	MSG(3, (int)t10b, 10);
	MSG(3, (int)t0, 0);
}

static void key(void);
static int collecting;

/* From now on posted data goes into the vector at handle 1. */
static void collect(void)
{
	collecting = MSG(100, 0);
	table[KEY_PRESSED] = 0;
	MSG(0, (int)table, 1);
	table[KEY_PRESSED] = (int)key;
	PRINT("collect %d\n", (int)&collecting);
}

/* Drawing on the screen and on an image target, and sizes. */
static void draw(void)
{
	int image = MSG(71, 20, 10), picture = MSG(70, 1);
	int sizes[6] = { MSG(22, 0) > 0 && MSG(23, 0) > 0, MSG(22, image), MSG(23, image), MSG(22, picture), MSG(23, picture),
			 MSG(68, (int)"Hello") };
	int previous = MSG(21, image);
	MSG(62, 0xFF0000);
	MSG(44, 0, 0, 5, 5);
	MSG(62, 0x0000FF);
	MSG(36, 0, 9, 19, 9);
	MSG(35, picture, 10, 0, 20);
	MSG(67, 6, 0);
	MSG(39, picture, 2, 0, 2, 2, 0, 10, 4, 20);
	MSG(67, -6, 0);
	MSG(61, 18, 0, 2, 10);
	MSG(44, 0, 0, 20, 10);
	int restored = MSG(21, previous);
	MSG(62, 0x00FF00);
	MSG(44, 0, 0, 10, 10);
	MSG(20, 0);
	PRINT("%d %d %d %d %d %d %d %d %d\n", (int)&image, (int)&sizes[0], (int)&sizes[1], (int)&sizes[2], (int)&sizes[3],
	      (int)&sizes[4], (int)&sizes[5], (int)&previous, (int)&restored);
}

/* Nine-patch frames (80, 83, 84, 89, 90, 93, 94) into a 40x40 image. */
static void frames(void)
{
	int frame = MSG(80, 2), image = MSG(71, 40, 40);
	MSG(21, image);
	MSG(84, frame, 0, 0, 30, 30, 1);
	MSG(89, frame, 0, 32, 30);
	MSG(83, frame, 34, 0, 4);
	MSG(90, frame, 40, 10, 5, 5 /* TRANS_ROT90 */);
	MSG(21, 0);
	int count = MSG(93, frame, 0, 8);
	MSG(94, frame, 4, 2, 7);
	int width = MSG(93, frame, 4, 2);
	PRINT("%d %d %d\n", (int)&image, (int)&count, (int)&width);
}

/* Bitmap fonts (81, 82, 85, 86, 88, 91, 92) into a 30x30 image. */
static void fonts(void)
{
	static int pairs[2] = { 0xFF000000, 0xFFFF0000 };
	int font = MSG(81, 3), image = MSG(71, 30, 30), red = MSG(82, font, 2, (int)pairs);
	MSG(21, image);
	MSG(85, font, (int)"AB", 0, 0, 0);
	MSG(86, font, (int)"AB AB", 0, 10, 9, 0);
	MSG(85, red, (int)"A", 20, 0, 0);
	MSG(21, 0);
	int n[5];
	n[0] = MSG(88, font, (int)"AB");
	MSG(92, font, 6, 2);
	MSG(92, font, 7, 3);
	n[1] = MSG(88, font, (int)"AB");
	n[2] = MSG(91, font, 3);
	n[3] = MSG(91, font, 6);
	n[4] = MSG(91, font, 7);
	PRINT("%d %d %d %d %d %d\n", (int)&image, (int)&n[0], (int)&n[1], (int)&n[2], (int)&n[3], (int)&n[4]);
}

/* Text input (7): prints the buffer after Ok or Cancel. */
static void input(void)
{
	static char buf[16] = "old";
	MSG(7, (int)"Name", (int)buf, 10, 0);
	PRINT("text %s\n", (int)buf);
}

/* Sound: a player from block 4 (110) played (111); the mute flag (112, 113). */
static int player;

static void sound(void)
{
	player = MSG(110, 4, 0);
	MSG(111, player, 1);
	int before = MSG(113, 0);
	MSG(112, 1);
	int muted = MSG(113, 0);
	MSG(111, player, 1);
	MSG(112, 0);
	MSG(111, player, 1);
	PRINT("sound %d %d %d\n", (int)&player, (int)&before, (int)&muted);
}

static void release(void)
{
	MSG(12, player);
	PRINT("released\n");
}

static void quit(void) { MSG(17, 0); }
static void quit_empty(void) { MSG(17, (int)""); }
static void open_url(void) { MSG(17, (int)"http://localhost/"); }

static void (*const cases[])(void) = { 0, cpu, halt, brk, heap, text, vectors, timers, collect, draw, frames,
				       fonts, input, sound, release, quit, quit_empty, open_url };
#define CASES (int)(sizeof cases / sizeof cases[0])

static void key(void)
{
	int k = table[ARGS];
	if (k > 0 && k < CASES)
		cases[k]();
	else
		PRINT("key %d\n", (int)&k);
}

static void pointer(const char *what) { PRINT("%s %d %d\n", (int)what, (int)&table[ARGS], (int)&table[ARGS + 1]); }
static void pressed(void) { pointer("press"); }
static void dragged(void) { pointer("drag"); }
static void released(void) { pointer("release"); }
static void hidden(void) { PRINT("hidden\n"); }
static void repaint(void) { PRINT("repaint\n"); }

static void data(void)
{
	if (collecting) {
		int size = MSG(106, collecting);
		PRINT("vector %d\n", (int)&size);
	} else {
		PRINT("data %s\n", (int)&table[ARGS]);
	}
}

int main(void)
{
	MSG(0, (int)table, 0);
	table[KEY_PRESSED] = (int)key;
	table[DATA] = (int)data;
	table[POINTER_PRESSED] = (int)pressed;
	table[POINTER_DRAGGED] = (int)dragged;
	table[POINTER_RELEASED] = (int)released;
	table[HIDDEN] = (int)hidden;
	table[REPAINT] = (int)repaint;
	PRINT("ready\n");
	for (;;) {
		MSG(28, 0);
		((void (*)(void))table[RUN])();
	}
}
