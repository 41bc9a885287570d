package app.talvivia

/** The image handle that requestImage takes. */
class ReservedHolder
