package holder

/** A message row; the rows' holder is [app.chat.input.MessageViewHolder]. */
typealias ChatViewHolder = app.chat.input.MessageViewHolder
