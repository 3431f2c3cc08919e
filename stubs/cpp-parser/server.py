#!/usr/bin/env python3
"""STAND-IN, not the real services: a small local replacement for the C++ parser service and the
statistics (code-rest) service that the scan service calls. Python 3 standard library only; the
parsing is done by Debian's clang (`clang -Xclang -ast-dump=json -fsyntax-only`).

    python3 stubs/cpp-parser/server.py [port] [repositories-folder]

port: argument, else $CPP_PARSER_PORT, else 8101 (bound to 127.0.0.1).
repositories-folder: argument, else $REPO_HOME, else /tmp/code-tracker-repos, the folder that
custom.cppParse.repositoryPath names; a relative repoPath of a request is taken below it, an
absolute one as it is.

POST /go/cpp-parser/start {repoPath, filePath, filename}  -> {"code":200}, result kept under filename
GET  /go/cpp-parser/result?filename=<name>                -> {"code":200,"content":{...}}
GET  /codewisdom/statistic/summary/<repoUuid>             -> {"code":202}, the repo uuid logged
"""
import bisect
import json
import os
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get('CPP_PARSER_PORT', 8101))
REPO_HOME = sys.argv[2] if len(sys.argv) > 2 else os.environ.get('REPO_HOME', '/tmp/code-tracker-repos')
METHODS = ('CXXMethodDecl', 'CXXConstructorDecl', 'CXXDestructorDecl', 'CXXConversionDecl', 'FunctionDecl')
CLASSES = ('CXXRecordDecl', 'RecordDecl', 'ClassTemplatePartialSpecializationDecl')
# statements whose last child (DoStmt: first; IfStmt with else: last two) is a sub-statement of any kind
LAST_IS_BODY = ('IfStmt', 'WhileStmt', 'ForStmt', 'CXXForRangeStmt', 'SwitchStmt', 'CaseStmt', 'DefaultStmt',
                'LabelStmt', 'AttributedStmt')
results = {}
sys.setrecursionlimit(20000)


class Source:
    """A file's text: clang's byte offsets turned into 1-based positions in the UTF-16 text that Java reads."""

    def __init__(self, raw):
        self.raw = raw
        self.units = None if raw.isascii() else self._units(raw)
        self.line_starts = [0] + [m.end() for m in re.finditer(b'\n', raw)]

    @staticmethod
    def _units(raw):
        table, u = [], 0
        for ch in raw.decode('utf-8', 'surrogateescape'):
            table += [u] * len(ch.encode('utf-8', 'surrogateescape'))
            u += 2 if ord(ch) > 0xFFFF else 1
        return table + [u]

    def unit(self, off):
        return off if self.units is None else self.units[off]

    def line_col(self, off):
        """1-based line and column of byte offset off."""
        line = bisect.bisect_right(self.line_starts, off)
        return line, self.unit(off) - self.unit(self.line_starts[line - 1]) + 1

    def macro_end(self, off):
        """The end of a macro use whose name ends at off: past its argument list, if it has one."""
        m, depth = re.compile(rb'\s*\(').match(self.raw, off), 0
        for i in range(m.end() - 1 if m else len(self.raw), len(self.raw)):
            depth += {40: 1, 41: -1}.get(self.raw[i], 0)
            if depth == 0:
                return i + 1
        return off

    def text(self, begin, end):
        return self.raw[begin:end].decode('utf-8', 'replace')


def line_counts(text):
    """Code, comment-only and blank lines of C++ text."""
    lines = text.split('\n')
    if lines[-1] == '':
        lines.pop()
    code = comment = blank = 0
    in_block = False
    for line in lines:
        has_code = has_comment = False
        i, n = 0, len(line)
        while i < n:
            if in_block:
                has_comment = True
                j = line.find('*/', i)
                in_block, i = (True, n) if j < 0 else (False, j + 2)
            elif line.startswith('//', i):
                has_comment = True
                break
            elif line.startswith('/*', i):
                in_block, has_comment, i = True, True, i + 2
            elif line[i] in '"\'':
                quote, i, has_code = line[i], i + 1, True
                while i < n and line[i] != quote:
                    i += 2 if line[i] == '\\' else 1
                i += 1
            else:
                has_code = has_code or not line[i].isspace()
                i += 1
        if has_code:
            code += 1
        elif has_comment:
            comment += 1
        else:
            blank += 1
    return {'validCodeLines': code, 'commentLines': comment, 'blankLines': blank, 'totalLines': len(lines)}


def fill_files(node, last):
    """clang writes a location's file only when it differs from the one written before: fill it in."""
    def fix(loc):
        if 'spellingLoc' in loc:
            fix(loc['spellingLoc'])
            fix(loc['expansionLoc'])
        elif 'offset' in loc:
            last[0] = loc.setdefault('file', last[0])
    for key, value in node.items():
        if key == 'loc':
            fix(value)
        elif key == 'range':
            fix(value['begin'])
            fix(value['end'])
        elif key == 'inner':
            for child in value:
                fill_files(child, last)


def has_body(n):
    return any(c.get('kind') == 'CompoundStmt' for c in n.get('inner', ()))


def walk(node):
    yield node
    for child in node.get('inner', ()):
        yield from walk(child)


def type_name(qual_type):
    """clang's spelling with '&' and '*' joined to the type: 'bool &' -> 'bool&'."""
    return re.sub(r'\s+([*&])', r'\1', qual_type)


def return_type(function_type):
    """'int (int, bool &)' -> 'int'; a trailing return type 'auto (int) -> int' -> 'int'."""
    depth = 0
    for i, ch in enumerate(function_type):
        depth += {'<': 1, '>': -1}.get(ch, 0)
        if ch == '(' and depth == 0:
            result, arrow = function_type[:i].strip(), function_type.rfind(') -> ')
            return function_type[arrow + 5:].strip() if result == 'auto' and arrow > i else result
    return function_type


class Converter:
    """Turns clang's AST of one file into the node trees that CppFileParser.parseJson reads."""

    def __init__(self, ast, main_file, source):
        self.main_file, self.src = main_file, source
        fill_files(ast, [None])
        everything = list(walk(ast))
        self.names = {n['id']: n['name'] for n in everything if 'id' in n and n.get('name')}
        # declarations without body that a definition in this file declares again
        self.redeclared = {n['previousDecl'] for n in everything if 'previousDecl' in n and has_body(n)}
        self.nodes = self.decls(ast.get('inner', ()), None)

    def span(self, n):
        """[begin, end) byte offsets of the node in the main file, or None."""
        r = n.get('range') or {}
        begin, end = (r.get(k, {}) for k in ('begin', 'end'))
        begin, macro, end = begin.get('expansionLoc', begin), 'expansionLoc' in end, end.get('expansionLoc', end)
        if begin.get('file') != self.main_file or 'offset' not in begin or 'offset' not in end:
            return None
        stop = end['offset'] + end.get('tokLen', 0)
        # clang places a location inside a macro use at the macro's name
        return begin['offset'], max(self.src.macro_end(stop) if macro else stop, begin['offset'] + 1)

    def base(self, n, span, identifier='', kind=None):
        begin, end = span
        kind = kind or n['kind']
        # CppFileParser appends the last character of an UnaryOperator's text, as the service it
        # was written for ended it one short; `i++` must reach it as `i+`.
        if kind == 'UnaryOperator' and n.get('isPostfix') and end - begin > 1:
            end -= 1
        (start_line, start_col), (end_line, end_col) = self.src.line_col(begin), self.src.line_col(end - 1)
        return {'type': kind, 'identifier': identifier, 'startLine': start_line, 'endLine': end_line,
                'startColumn': start_col, 'endColumn': end_col, 'beginPosition': self.src.unit(begin) + 1,
                'endPosition': self.src.unit(end), 'otherAttributes': {}, 'ChildrenNode': []}

    def decls(self, inner, class_name, access=''):
        """The declarations of a file, namespace or class (class_name, whose members start with access)."""
        out = []
        for n in inner:
            kind = n.get('kind', '')
            if kind == 'AccessSpecDecl':
                access = n['access']
            elif kind == 'LinkageSpecDecl':
                out += self.decls(n.get('inner', ()), class_name, access)
            elif kind.endswith('Decl') and not n.get('isImplicit') and self.span(n):
                node = self.decl(n, class_name, access)
                if node:
                    out.append(node)
        return out

    def qualified(self, n):
        """An out-of-line member's parent ('A' of 'int A::x'), else ''."""
        return self.names.get(n.get('parentDeclContextId'), '')

    def decl(self, n, class_name, access):
        kind, name, span = n['kind'], n.get('name', ''), self.span(n)
        inner = n.get('inner', [])
        if kind == 'NamespaceDecl':
            node = self.base(n, span, name)
            node['ChildrenNode'] = self.decls(inner, None)
        elif kind in CLASSES:
            if not n.get('completeDefinition'):
                return None
            node = self.base(n, span, name)
            node['otherAttributes'] = {'modifier': access}
            node['ChildrenNode'] = self.decls(inner, name, 'private' if n.get('tagUsed') == 'class' else 'public')
        elif kind == 'ClassTemplateDecl':
            node = self.base(n, span, name)
            records = (self.decl(c, class_name, access) for c in inner if c.get('kind') == 'CXXRecordDecl')
            node['ChildrenNode'] = [r for r in records if r][:1]
        elif kind == 'FunctionTemplateDecl':
            templated = next((c for c in inner if c.get('kind') in METHODS), None)
            return templated and self.method(templated, self.base(n, span, name), access)
        elif kind in METHODS:
            if class_name is None and n['id'] in self.redeclared and not has_body(n):
                return None
            return self.method(n, self.base(n, span, name), access)
        else:
            node = self.base(n, span, name)
            attributes = {'type': type_name(n.get('type', {}).get('qualType', '')), 'initValue': self.init_value(n),
                          'parentName': class_name or self.qualified(n)}
            if access:
                attributes['modifier'] = access
            node['otherAttributes'] = attributes
        return node

    def method(self, n, node, access):
        parent = self.qualified(n)
        if parent:
            node['identifier'] = parent + '::' + node['identifier']
        constructor = n['kind'] in ('CXXConstructorDecl', 'CXXDestructorDecl')
        node['otherAttributes'] = {
            'modifier': access,
            'returnType': '' if constructor else type_name(return_type(n.get('type', {}).get('qualType', ''))),
            'parameters': [{'type': type_name(p.get('type', {}).get('qualType', '')), 'name': p.get('name', '')}
                           for p in n.get('inner', ()) if p.get('kind') == 'ParmVarDecl']}
        body = next((c for c in n.get('inner', ()) if c.get('kind') == 'CompoundStmt'), None)
        node['ChildrenNode'] = self.statements(body.get('inner', ()) if body else ())
        return node

    def init_value(self, n):
        """The initializer's text: '0' of 'int x = 0', '(1, 2)' of 'Foo f(1, 2)', '' without one."""
        if not (n.get('hasInClassInitializer') or n.get('init')):
            return ''
        init = [c for c in n.get('inner', ()) if not c.get('kind', '').endswith(('Attr', 'Decl'))]
        span = init and self.span(init[-1])
        text = self.src.text(*span) if span else ''
        return text[len(n.get('name', '')):].strip() if n.get('init') == 'call' and text.startswith(
            n.get('name', '')) else text

    def statements(self, inner):
        out = []
        for n in inner:
            span = n.get('kind') and self.span(n)
            if span:
                out.append(self.statement(n, span))
        return out

    def statement(self, n, span):
        node = self.base(n, span)
        inner, kind = n.get('inner', []), n['kind']
        if kind == 'CompoundStmt':
            node['ChildrenNode'] = self.statements(inner)
            return node
        bodies = []
        if inner and kind in LAST_IS_BODY:
            bodies = inner[-2:] if kind == 'IfStmt' and n.get('hasElse') else inner[-1:]
        elif inner and kind == 'DoStmt':
            bodies = inner[:1]
        node['ChildrenNode'] = self.statements(
            [c for c in inner if c.get('kind', '').endswith('Stmt') or any(c is b for b in bodies)])
        return node


def parse_file(path):
    path = os.path.abspath(path)
    with open(path, 'rb') as f:
        source = Source(f.read())
    run = subprocess.run(['clang', '-Xclang', '-ast-dump=json', '-fsyntax-only', '-std=c++17', '-w',
                          '-ferror-limit=0', path], capture_output=True)
    if not run.stdout:
        raise ValueError(run.stderr.decode('utf-8', 'replace')[-2000:])
    content = line_counts(source.text(0, len(source.raw)))
    content['ChildrenNode'] = Converter(json.loads(run.stdout), path, source).nodes
    return content


class Handler(BaseHTTPRequestHandler):

    def answer(self, body, status=200):
        data = json.dumps(body).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json;charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if urlparse(self.path).path != '/go/cpp-parser/start':
            return self.answer({'code': 404, 'msg': 'unknown path'}, 404)
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        path = os.path.join(REPO_HOME, request['repoPath'], request['filePath'])
        try:
            results[request['filename']] = parse_file(path)
        except (OSError, ValueError) as e:
            self.log_message('parse of %s failed: %s', path, e)
            return self.answer({'code': 500, 'msg': str(e)})
        self.answer({'code': 200})

    def do_GET(self):
        url = urlparse(self.path)
        if url.path == '/go/cpp-parser/result':
            name = parse_qs(url.query).get('filename', [''])[0]
            if name not in results:
                return self.answer({'code': 404, 'msg': 'no result for ' + name})
            self.answer({'code': 200, 'content': results[name]})
        elif url.path.startswith('/codewisdom/statistic/summary/'):
            self.log_message('statistic summary asked for repo %s', url.path.rsplit('/', 1)[1])
            self.answer({'code': 202})
        else:
            self.answer({'code': 404, 'msg': 'unknown path'}, 404)


if __name__ == '__main__':
    print(f'C++ parser / statistics stand-in on 127.0.0.1:{PORT}, repositories in {REPO_HOME}', flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
