/*
 * A message class with a shared default instance, registered when the class loads, and a dispatch
 * method that answers numbered requests with an init flag, message info, new instances, builders
 * or the default.
 */
package unnamed;

public final class EmptyMessage extends GeneratedMessageLite
		implements EmptyMessageOrBuilder
{
private static final EmptyMessage DEFAULT_INSTANCE = new EmptyMessage();
private int reserved1_;
private int reserved2_;
private int reserved3_;

/**
 * Code 1 gives the byte 1, 3 message info from the default instance, 4 a new message, 5 a new
 * builder, 6 the shared default; 2 and any other code give null.
 */
@Override
public final Object p(int method, Object ignoredArg0, Object ignoredArg1)
{
	// Operation codes are one-based
	switch (method - 1)
	{
		case 0:
			return (byte) 1;
		case 2:
			Object[] objects = new Object[]{"", "", ""};
			String info = "";
			return newMessageInfo(DEFAULT_INSTANCE, info, objects);
		case 3:
			return new EmptyMessage();
		case 4:
			return new EmptyMessageBuilder(null);
		case 5:
			return DEFAULT_INSTANCE;
		default:
			return null;
	}
}

public static EmptyMessage getDefaultInstance()
{
	return DEFAULT_INSTANCE;
}

/**
 * Registration runs at class initialization, so the default is in place before any lookup by
 * class.
 */
static
{
	Class<EmptyMessage> clazz = EmptyMessage.class;
	EmptyMessage defaultInstance = DEFAULT_INSTANCE;
	registerDefaultInstance(clazz, defaultInstance);
}
}
