/*
 * Flattens messages grouped by day into one RecyclerView list of date header rows and message
 * rows, and binds each row to a view holder chosen by message kind. buildRows walks the
 * date-ordered map once and gives each row its group index, its index within the group and its
 * adapter position. getItemViewType, onBindViewHolder and getIdentityPosition read those rows
 * back. Every change handler reloads the map from DataCache, rebuilds all rows and redraws the
 * whole list. A contact-type state for the identity picker row is held until that row's holder is
 * attached to the window.
 */
package im.crisp.client.chat.identity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.bus.CrispBus;
import im.crisp.client.cache.DataCache;
import im.crisp.client.internal.data.Message;
import im.crisp.client.internal.model.Operator;
import im.crisp.client.internal.data.content.Animation;
import im.crisp.client.internal.data.content.ChatEvent;
import im.crisp.client.internal.data.content.IdentityPickMessage;
import im.crisp.client.internal.data.content.TextContent;
import im.crisp.client.internal.data.content.TextMessageModel;
import im.crisp.client.internal.model.ChatEvent.ContactType;
import im.crisp.client.ui.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MessageListAdapter extends RecyclerView.Adapter {

    private final Context context;
    /**
     * Ordered by ascending date because it is a TreeMap. Row group indexes refer to this iteration
     * order, so rows are only valid against the map they were built from.
     */
    private TreeMap<Date, ArrayList<Message>> messagesByDate;

    /**
     * Visible rows in adapter order. rows.get(p).position equals p, because position is
     * incremented exactly when a row is added here.
     */
    private ArrayList<Row> rows;
    private TreeMap<Date, Row> dateRows;
    /**
     * Message rows keyed by message id; a duplicate id keeps only the later row.
     */
    private TreeMap<Long, Row> rowsById;

    /**
     * Identity picker holder currently attached to the window, or null. Only one is tracked at a
     * time.
     */
    private IdentityMessageHolder attachedHolder;
    /**
     * Contact type received while no identity holder was attached; it is delivered and cleared on
     * the next attach.
     */
    private ContactType pendingState;

    public MessageListAdapter(@NonNull Context context, @NonNull TreeMap<Date, ArrayList<Message>> messagesByDate) {
        this.context = context;
        this.messagesByDate = messagesByDate;
        // Rows must exist before RecyclerView asks for item counts and view types.
        buildRows();
    }

    /**
     * Ignores what changed: it takes the latest grouped map from the DataCache singleton, rebuilds
     * every row and asks RecyclerView to rebind all items, so each handler below costs a full
     * rebuild.
     */
    private void refresh() {
        DataCache dataCache = DataCache.getInstance();
        this.messagesByDate = dataCache.getMessagesByDate();
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * Example: groups {minDate: [a], D1: [b, c]} give a hidden header (group 0, position -1) and a
     * at position 0. D1's header follows at position 1 (group 1), then b at 2 and c at 3 with
     * message indexes 0 and 1, matching getItemCount's 4.
     */
    private void buildRows() {
        this.rows = new ArrayList<>();
        this.dateRows = new TreeMap<>();
        this.rowsById = new TreeMap<>();
        int dateIndex = 0;
        int position = 0;

        for (Map.Entry<Date, ArrayList<Message>> entry : messagesByDate.entrySet()) {
            Row dateRow;
            // Groups keyed exactly by DeviceInfo.minDate or maxDate get no visible header. Their
            // Row keeps position -1 and is not added to rows, while their messages still are.
            if (entry.getKey().compareTo(DeviceInfo.minDate) == 0 || entry.getKey().compareTo(DeviceInfo.maxDate) == 0) {
                dateRow = Row.ofDate(dateIndex, -1);
            } else {
                dateRow = Row.ofDate(dateIndex, position++);
                this.rows.add(dateRow);
            }
            this.dateRows.put(entry.getKey(), dateRow);
            // The message index restarts at zero for each group, matching the list index that
            // onBindViewHolder uses within the group.
            int msgIndex = 0;

            for (Message message : entry.getValue()) {
                Row messageRow = Row.ofMessage(message, dateIndex, msgIndex++, position++);
                this.rows.add(messageRow);
                rowsById.put(message.getId(), messageRow);
            }
            dateIndex++;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // viewType is the RowType ordinal returned by getItemViewType, so the enum order maps both
        // ways.
        RowType rowType = RowType.values()[viewType];

        switch (rowType) {
            case DATE:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_date, parent, false);
                holder = new DateViewHolder(view);
                break;
            // Every message kind inflates the shared row_message_content frame and swaps in its
            // own content layout through the content_message stub. The stub must get its layout
            // resource and params before inflate().
            case MESSAGE_TEXT: {
                View textAvatarLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub stub = textAvatarLayout.findViewById(R.id.content_message);
                stub.setLayoutResource(R.layout.message_content_text);
                stub.inflate();
                holder = new TextMessageHolder(this.context, textAvatarLayout);
                break;
            }
            case MESSAGE_ANIMATION: {
                View animationLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub stub = animationLayout.findViewById(R.id.content_message);
                // Layout params set on the stub are passed to the inflated animation view, so it
                // wraps its content and uses the holder's fixed margins.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(
                        AnimatedImageViewHolder.horizontalMargin,
                        AnimatedImageViewHolder.verticalMargin,
                        AnimatedImageViewHolder.horizontalMargin,
                        AnimatedImageViewHolder.verticalMargin
                );
                stub.setLayoutParams(params);
                stub.setLayoutResource(R.layout.message_content_animation);
                stub.inflate();
                holder = new AnimatedImageViewHolder(animationLayout);
                break;
            }
            case MESSAGE_FIELD:
                View fieldLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub fieldStub = fieldLayout.findViewById(R.id.content_message);
                // Field content spans the full row width instead of the stub's own width.
                fieldStub.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                fieldStub.setLayoutResource(R.layout.message_content_field);
                fieldStub.inflate();
                holder = new TextMessageViewHolder(fieldLayout);
                break;
            // Audio and file messages share the same layout and FileMessageViewHolder.
            case MESSAGE_AUDIO:
            case MESSAGE_FILE:
                View fileLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub fileStub = fileLayout.findViewById(R.id.content_message);
                fileStub.setLayoutResource(R.layout.message_content_file);
                fileStub.inflate();
                holder = new FileMessageViewHolder(fileLayout);
                break;
            case MESSAGE_IDENTITY:
                View identityLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub identityStub = identityLayout.findViewById(R.id.content_message);
                identityStub.setLayoutResource(R.layout.message_content_identity);
                identityStub.inflate();
                holder = new IdentityMessageHolder(identityLayout);
                break;
            case MESSAGE_IMAGE:
                View imageLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub imageStub = imageLayout.findViewById(R.id.content_message);
                // Images get a fixed box of ImageMessageHolder.maxWidth by maxHeight instead of
                // wrapping their content.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        ImageMessageHolder.maxWidth,
                        ImageMessageHolder.maxHeight
                );
                imageParams.setMargins(
                        ImageMessageHolder.horizontalMargin,
                        ImageMessageHolder.verticalMargin,
                        ImageMessageHolder.horizontalMargin,
                        ImageMessageHolder.verticalMargin
                );
                imageStub.setLayoutParams(imageParams);
                imageStub.setLayoutResource(R.layout.message_content_image);
                imageStub.inflate();
                holder = new ImageMessageHolder(this.context, imageLayout);
                break;
            case MESSAGE_PICKER:
                View pickerLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub pickerStub = pickerLayout.findViewById(R.id.content_message);
                pickerStub.setLayoutResource(R.layout.message_content_picker);
                pickerStub.inflate();
                holder = new PickerMessageHolder(pickerLayout);
                break;
            case MESSAGE_TYPING:
                View typingLayout = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_message_content, parent, false);
                ViewStub typingStub = typingLayout.findViewById(R.id.content_message);
                typingStub.setLayoutResource(R.layout.message_content_typing);
                typingStub.inflate();
                holder = new TypingMessageHolder(typingLayout);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DateViewHolder) {
            // The date is found by the group's index into the map's ascending key order, the same
            // order buildRows walked.
            Date date = (Date) messagesByDate.keySet().toArray()[rows.get(position).groupIndex];
            ((DateViewHolder) holder).bindDate(date);
        } else {
            Row row = rows.get(position);
            // Group index and message index locate the message in the current map. refresh
            // rebuilds the rows whenever it replaces the map, so the indexes stay in step with it.
            Map.Entry<Date, ArrayList<Message>> group = (Map.Entry<Date, ArrayList<Message>>)
                    messagesByDate.entrySet().toArray()[row.groupIndex];
            Message message = group.getValue().get(row.messageIndex);
            MessageHolder messageHolder = (MessageHolder) holder;
            messageHolder.setAlignment(message.isFromUser());
            Operator operator = null;

            // Operator messages resolve their operator from the cache and bot messages use the
            // shared bot operator. User messages keep null, which selects the read-status branch
            // below.
            if (message.hasOperator()) {
                operator = DataCache.getInstance().findOperator(message.getOperatorKey());
            } else if (message.isFromBot()) {
                operator = Operator.getBot();
            }
            if (operator != null) {
                messageHolder.loadAvatar(operator);
                messageHolder.showStatus(message.isFailed(), message.isSending());
            } else {
                messageHolder.showStatusDetails(message.isRead(), message.isFailed(), message.isSending());
            }

            // The click lambda needs an effectively final copy.
            Operator finalOperator = operator;
            // A tap retries a message only when it failed and is not already resending. Operator
            // or bot messages are re-sent as an update of the existing id, and user messages are
            // submitted again. The listener is replaced on every bind, so a recycled holder never
            // acts on an earlier message.
            holder.itemView.setOnClickListener(view -> {
                if (message.isFailed() && !message.isSending()) {
                    if (finalOperator != null) {
                        CrispBus.getInstance().updateMessage(message.getId(), message.getContent());
                    } else {
                        CrispBus.getInstance().submitMessage(message);
                    }
                }
            });

            // Content is cast to the type implied by the message kind, so the holder class picked
            // from RowType must stay in step with RowType.fromMessage.
            if (holder instanceof TextMessageHolder) {
                TextMessageHolder textMessageHolder = (TextMessageHolder) holder;
                textMessageHolder.setText(((TextContent) message.getContent()).getText());
                textMessageHolder.bind(context, message.getPreview());
            } else if (holder instanceof AnimatedImageViewHolder) {
                ((AnimatedImageViewHolder) holder).bind((Animation) message.getContent());
            } else if (holder instanceof TextMessageViewHolder) {
                ((TextMessageViewHolder) holder).bind((TextMessageModel) message.getContent(), message.getId());
            } else if (holder instanceof FileMessageViewHolder) {
                ((FileMessageViewHolder) holder).bind(this.context, (ChatEvent) message.getContent());
            } else if (holder instanceof IdentityMessageHolder) {
                ((IdentityMessageHolder) holder).bind((IdentityPickMessage) message.getContent(), message.getId());
            } else if (holder instanceof ImageMessageHolder) {
                ((ImageMessageHolder) holder).showImage(((ChatEvent) message.getContent()).getUrl());
                // A long press opens the gallery for the image's event content.
                holder.itemView.setOnLongClickListener(view -> {
                    CrispBus.getInstance().openGallery((ChatEvent) message.getContent());
                    return true;
                });
            } else if (holder instanceof PickerMessageHolder) {
                ((PickerMessageHolder) holder).bind((IdentityPickMessage) message.getContent(), message.getId());
            } else if (holder instanceof TypingMessageHolder) {
                ((TypingMessageHolder) holder).startAnimation();
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts without reading rows, using the same header rule as buildRows, so the total
        // equals rows.size().
        int count = 0;
        for (Map.Entry<Date, ArrayList<Message>> entry : this.messagesByDate.entrySet()) {
            if (entry.getKey().compareTo(DeviceInfo.minDate) != 0 && entry.getKey().compareTo(DeviceInfo.maxDate) != 0) {
                count++;
            }
            count += entry.getValue().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        Row row = this.rows.get(position);
        return row.type.ordinal();
    }

    /**
     * Every change handler ignores its argument and triggers a full refresh.
     */
    public final void onMessageAdded(@NonNull Message message) {
        refresh();
    }

    public final void onMessageUpdated(@NonNull Message message) {
        refresh();
    }

    public final void onMessageRemoved(@NonNull Message message) {
        refresh();
    }

    public final void onMessageIdsChanged(@NonNull List<Long> messageIds) {
        refresh();
    }

    public final void onMessageStatusChanged(@NonNull Message message) {
        refresh();
    }

    public final void onMessageReplaced(@NonNull Message message) {
        refresh();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Remembers the attached identity holder and hands it any state that arrived while none
        // was attached.
        if (holder instanceof IdentityMessageHolder) {
            this.attachedHolder = (IdentityMessageHolder) holder;
            if (this.pendingState != null) {
                attachedHolder.onContactTypeChanged(pendingState);
                pendingState = null;
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Detaching any identity holder clears the reference, so later states are buffered again.
        if (holder instanceof IdentityMessageHolder) {
            this.attachedHolder = null;
        }
    }

    public void setPendingState(ContactType state) {
        // The state is delivered at once when an identity holder is on screen. Otherwise only the
        // latest state is kept, overwriting any earlier pending one.
        if (attachedHolder != null) {
            attachedHolder.onContactTypeChanged(state);
        } else {
            pendingState = state;
        }
    }

    // Position of the identity picker message (id -10002), or -1 if absent
    public int getIdentityPosition() {
        // Uses rowsById from the last rebuild, so the result follows the latest refresh.
        Row row = rowsById.get(DeviceInfo.contactRequestMessageId);
        if (row != null) {
            return row.position;
        }
        return RecyclerView.NO_POSITION;
    }

    // A date or message row with its place in the grouped data
    private static final class Row {
        /**
         * Kind of row; its ordinal is also the view type.
         */
        private final RowType type;
        /**
         * Index of the date group in messagesByDate's key order.
         */
        private final int groupIndex;
        /**
         * Index in the group's message list, or -1 for date rows.
         */
        private final int messageIndex;
        /**
         * Adapter position, or -1 for a hidden date header.
         */
        private final int position;

        private Row(RowType type, int groupIndex, int messageIndex, int position) {
            this.type = type;
            this.groupIndex = groupIndex;
            this.messageIndex = messageIndex;
            this.position = position;
        }

        private static Row ofDate(int groupIndex, int position) {
            return new Row(RowType.DATE, groupIndex, -1, position);
        }

        private static Row ofMessage(Message message, int groupIndex, int messageIndex, int position) {
            return new Row(RowType.fromMessage(message), groupIndex, messageIndex, position);
        }
    }

    /**
     * The order of these constants defines the view type integers through ordinal().
     */
    private enum RowType {
        DATE,
        MESSAGE_ANIMATION,
        MESSAGE_AUDIO,
        MESSAGE_FIELD,
        MESSAGE_FILE,
        MESSAGE_IDENTITY,
        MESSAGE_IMAGE,
        MESSAGE_PICKER,
        MESSAGE_TEXT,
        MESSAGE_TYPING;

        private static RowType fromMessage(Message message) {
            switch (message.getType()) {
                case ANIMATION:
                    return MESSAGE_ANIMATION;
                case FILE:
                    // File events are split by content: image events get the image layout and all
                    // others the file layout.
                    ChatEvent content = (ChatEvent) message.getContent();
                    return content.isImage() ? MESSAGE_IMAGE : MESSAGE_FILE;
                case AUDIO:
                    return MESSAGE_AUDIO;
                case FIELD:
                    return MESSAGE_FIELD;
                case PICKER:
                    // Only the picker whose id equals DeviceInfo.contactRequestMessageId becomes
                    // the identity row; every other picker is a plain picker.
                    return message.getId() == DeviceInfo.contactRequestMessageId ? MESSAGE_IDENTITY : MESSAGE_PICKER;
                default:
                    // Any other type is shown as text, except the message with
                    // DeviceInfo.composeMessageId, which becomes the typing indicator.
                    return message.getId() == DeviceInfo.composeMessageId ? MESSAGE_TYPING : MESSAGE_TEXT;
            }
        }
    }
}
