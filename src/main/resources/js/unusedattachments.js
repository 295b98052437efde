// The unused attachments screens: starts and cancels finds and deletes through the REST resource
// and, while a task runs, shows its progress, then reloads the screen.
(function () {
	var root, status;

	function call(method, path, body, done) {
		var request = new XMLHttpRequest();
		request.open(method, root.getAttribute('data-rest') + path);
		request.setRequestHeader('Accept', 'application/json');
		if (body) {
			request.setRequestHeader('Content-Type', 'application/json');
		}
		request.onload = function () {
			if (request.status >= 400) {
				status.textContent = 'The request failed (' + request.status + ').';
			} else if (done) {
				done(request.responseText ? JSON.parse(request.responseText) : null);
			}
		};
		request.send(body ? JSON.stringify(body) : null);
	}

	// ?spaceKey=&pageId= with the screen's space and page, leaving out those it has not.
	function query() {
		var parameters = [];
		if (root.getAttribute('data-space-key')) {
			parameters.push('spaceKey=' + encodeURIComponent(root.getAttribute('data-space-key')));
		}
		if (root.getAttribute('data-page-id')) {
			parameters.push('pageId=' + encodeURIComponent(root.getAttribute('data-page-id')));
		}
		return parameters.length ? '?' + parameters.join('&') : '';
	}

	function poll() {
		call('GET', 'unusedattachmentsstatus' + query(), null, function (task) {
			if (task && task.inProgress) {
				status.textContent = task.message + (task.percentage == null ? '' : ' (' + task.percentage + '%)');
				setTimeout(poll, 1000);
			} else {
				window.location.reload();
			}
		});
	}

	function started(response) {
		if (response && response.accepted) {
			poll();
		} else {
			status.textContent = 'A task is already running.';
		}
	}

	function remove(all) {
		var body = {notifyWatchers: document.getElementById('ua-notify').checked};
		if (root.getAttribute('data-space-key')) {
			body.spaceKey = root.getAttribute('data-space-key');
		}
		if (root.getAttribute('data-page-id')) {
			body.pageId = root.getAttribute('data-page-id');
		}
		if (!all) {
			body.attachments = [];
			var boxes = root.querySelectorAll('input.ua-select:checked');
			for (var i = 0; i < boxes.length; i++) {
				body.attachments.push(Number(boxes[i].value));
			}
			if (!body.attachments.length) {
				return;
			}
		}
		call('POST', 'deleteunusedattachments', body, started);
	}

	function on(id, handler) {
		var element = document.getElementById(id);
		if (element) {
			element.addEventListener('click', handler);
		}
	}

	document.addEventListener('DOMContentLoaded', function () {
		root = document.getElementById('unusedattachments');
		if (!root) {
			return;
		}
		status = document.getElementById('ua-status');
		on('ua-find', function () {
			call('PUT', 'findunusedattachments', null, started);
		});
		on('ua-cancel-find', function () {
			call('PUT', 'cancelfindunusedattachments', null, poll);
		});
		on('ua-delete-selected', function () {
			remove(false);
		});
		on('ua-delete-all', function () {
			remove(true);
		});
		on('ua-cancel-delete', function () {
			call('PUT', 'canceldeleteattachments' + query(), null, poll);
		});
		if (root.getAttribute('data-in-progress') === 'true') {
			poll();
		}
	});
})();
