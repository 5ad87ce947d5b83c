/*
 * A LinkedList under another name that adds no members of its own.
 */
package common;

import java.util.LinkedList;

@SuppressWarnings("serial")
public class MaxList<E> extends LinkedList<E> {
}
