/*
 * Names the two responses a friend request attempt can carry out.
 */
package meeting.contacts

enum class RequestAction { ACCEPT, REJECT }
