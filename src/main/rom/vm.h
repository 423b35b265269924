/* Calling the host: MSG(id, arguments...) hands the message its argument words and gives back
   the first word of the block, where results come back. */
void host(int id, void *args);

#define MSG(id, ...) ({ int args_[] = { __VA_ARGS__ }; host(id, args_); args_[0]; })

/* The event table's words: the callback to run now, the handlers, then the event's arguments. */
enum { RUN, KEY_PRESSED, DATA, POINTER_PRESSED, KEY_RELEASED, POINTER_DRAGGED, POINTER_RELEASED, ARGS,
       HIDDEN = 71, REPAINT = 73, TABLE_WORDS = 128 };
